package space.cyrotix.executables.elf

/**
 * Thrown when a parsed ELF header cannot describe a usable file.
 */
class ElfFileException(message: String) : Exception(message)
