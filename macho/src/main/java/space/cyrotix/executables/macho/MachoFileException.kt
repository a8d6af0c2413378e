package space.cyrotix.executables.macho

/**
 * Thrown when a parsed Mach-O header cannot describe a usable file.
 */
public class MachoFileException(message: String) : Exception(message)
