/*
 * Checks Mach-O header validation: the file must hold the 28- or 32-byte header plus sizeofcmds
 * bytes, and ncmds must lie from 1 to 10000.
 */
package space.cyrotix.executables.macho

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class MachoHeaderTest {
  private fun rejects(header: MachoHeader, fileSize: Long, message: String) =
    assertEquals(message, assertFailsWith<MachoFileException> { header.validate(fileSize) }.message)

  @Test
  fun goodHeadersPass() {
    Macho32Header(ncmds = 10u, sizeofcmds = 972u).validate(1000)
    // 32 + 968 is exactly 1000, the largest command size that passes here.
    Macho64Header(ncmds = 10000u, sizeofcmds = 968u).validate(1000)
  }

  @Test
  fun fileMustHoldTheHeader() {
    rejects(Macho32Header(1u, 0u), 27, "File too small to contain Mach-O header: 27 < 28")
    rejects(Macho64Header(1u, 0u), 31, "File too small to contain Mach-O header: 31 < 32")
  }

  @Test
  fun loadCommandsMustFitTheFile() {
    rejects(Macho64Header(1u, 969u), 1000, "Invalid load commands size: 969")
    rejects(Macho32Header(1u, 973u), 1000, "Invalid load commands size: 973")
    // 0x80000000 is read as a signed Int, so it is rejected as -2147483648 even in a huge file.
    rejects(Macho64Header(1u, 0x80000000u), 1L shl 40, "Invalid load commands size: -2147483648")
  }

  @Test
  fun commandCountMustBeBetweenOneAndTenThousand() {
    rejects(Macho64Header(0u, 0u), 1000, "Invalid number of load commands: 0")
    rejects(Macho64Header(10001u, 0u), 1000, "Invalid number of load commands: 10001")
    rejects(Macho32Header(0x80000000u, 0u), 1000, "Invalid number of load commands: -2147483648")
  }
}
