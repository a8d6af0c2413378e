package space.cyrotix.executables.macho

/**
 * The Mach-O header fields that [validate] checks, in its 32-bit or 64-bit layout.
 */
public sealed class MachoHeader {
  public abstract val ncmds: UInt
  public abstract val sizeofcmds: UInt
}

public data class Macho32Header(
  override val ncmds: UInt,
  override val sizeofcmds: UInt,
) : MachoHeader()

public data class Macho64Header(
  override val ncmds: UInt,
  override val sizeofcmds: UInt,
) : MachoHeader()

/**
 * Validates the Mach-O header.
 *
 * This function checks if the parsed Mach-O header is valid by verifying that
 * the load commands fit into the available file size and that the load command
 * count is within bounds.
 *
 * @param fileSize The total size of the file being parsed
 * @throws MachoFileException If the header is invalid
 */
public fun MachoHeader.validate(fileSize: Long) {
  // Size in bytes of the 32-bit and 64-bit Mach-O headers
  val headerSize =
    when (this) {
      is Macho32Header -> 28
      is Macho64Header -> 32
    }

  // Check if file is large enough to contain the header
  if (fileSize < headerSize) {
    throw MachoFileException("File too small to contain Mach-O header: $fileSize < $headerSize")
  }

  // Check if load commands size is within reasonable bounds
  val loadCommandsSize = sizeofcmds.toInt()
  // A sizeofcmds of 2^31 or more turns negative after toInt(), which the < 0 check rejects. For a
  // 64-bit header in a 1000-byte file, at most 968 bytes of commands are allowed.
  if (loadCommandsSize < 0 || loadCommandsSize > fileSize - headerSize) {
    throw MachoFileException("Invalid load commands size: $loadCommandsSize")
  }

  // Check if number of load commands is within reasonable bounds
  val ncmds = ncmds.toInt()
  // A header with zero load commands is rejected, as is a count above 10000 or one that turns
  // negative after toInt().
  if (ncmds <= 0 || ncmds > 10000) {
    throw MachoFileException("Invalid number of load commands: $ncmds")
  }
}
