/*
 * Checks the 32-bit Mach-O file and load-command types: JSON by name or number, hex parsing and
 * printing, the high-bit load commands, and unsigned order.
 */
package space.cyrotix.executables.macho

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MachoFileTypeTest {
  @Test
  fun fileTypeAndLoadCommandGoThroughJson() {
    assertEquals(MachoFileType.MH_EXECUTE, Json.decodeFromString(MachoFileType.serializer(), "\"MH_EXECUTE\""))
    // JSON numbers keep their low 32 bits: 4294967302 is 0x100000006, giving MH_DYLIB, and -1
    // gives 0xffffffff.
    assertEquals(MachoFileType.MH_DYLIB, Json.decodeFromString(MachoFileType.serializer(), "4294967302"))
    assertEquals(MachoFileType(0xffffffffu), Json.decodeFromString(MachoFileType.serializer(), "-1"))
    assertEquals(MachoLoadCommandType.LC_UUID, Json.decodeFromString(MachoLoadCommandType.serializer(), "4294967323"))
    assertEquals(MachoLoadCommandType.LC_MAIN, Json.decodeFromString(MachoLoadCommandType.serializer(), "\"LC_MAIN\""))
    assertEquals("\"MH_FILESET\"", Json.encodeToString(MachoFileType.serializer(), MachoFileType(0xcu)))
    // Unnamed values encode as eight padded hex digits.
    assertEquals("\"0x00000040\"", Json.encodeToString(MachoLoadCommandType.serializer(), MachoLoadCommandType(0x40u)))
    assertFailsWith<SerializationException> { Json.decodeFromString(MachoFileType.serializer(), "\"MH_BOGUS\"") }
    assertFailsWith<SerializationException> { Json.decodeFromString(MachoLoadCommandType.serializer(), "1.5") }
  }

  @Test
  fun namesAndHexInAndOut() {
    // valueOf accepts unpadded hex, on its own or inside the type-name form.
    assertEquals(MachoFileType(6u), MachoFileType.valueOf("MachoFileType(0x6)"))
    assertEquals(MachoFileType.MH_DSYM, MachoFileType.valueOf("0xa"))
    // toString pads to eight hex digits.
    assertEquals("0x000000ff", MachoFileType(0xffu).toString())
    assertEquals(MachoLoadCommandType(0x1bu), MachoLoadCommandType.valueOf("MachoLoadCommandType(0x1b)"))
    assertEquals(MachoLoadCommandType.LC_SEGMENT_64, MachoLoadCommandType.valueOf("LC_SEGMENT_64"))
    // valueOfOrNull matches names only.
    assertNull(MachoFileType.valueOfOrNull("0x6"))
    assertNull(MachoLoadCommandType.valueOfOrNull("0x1b"))
    assertFailsWith<IllegalArgumentException> { MachoFileType.valueOf("6") }
    // An uppercase 0X prefix is rejected with IllegalArgumentException, while hex past 32 bits
    // throws NumberFormatException.
    assertFailsWith<IllegalArgumentException> { MachoLoadCommandType.valueOf("0X1b") }
    assertFailsWith<NumberFormatException> { MachoLoadCommandType.valueOf("0x100000000") }
  }

  @Test
  fun dyldRequiredCommandsCarryTheHighBit() {
    // Each name maps to its full value, high bit included, and valueOf maps it back; LC_DYLD_INFO
    // and LC_DYLD_INFO_ONLY differ only in that bit.
    mapOf(
      0x80000018u to "LC_LOAD_WEAK_DYLIB", 0x8000001cu to "LC_RPATH", 0x8000001fu to "LC_REEXPORT_DYLIB",
      0x22u to "LC_DYLD_INFO", 0x80000022u to "LC_DYLD_INFO_ONLY", 0x80000028u to "LC_MAIN",
      0x80000033u to "LC_DYLD_EXPORTS_TRIE", 0x80000034u to "LC_DYLD_CHAINED_FIXUPS", 0x80000035u to "LC_FILESET_ENTRY",
    ).forEach { (value, name) ->
      assertEquals(name, MachoLoadCommandType(value).toString())
      assertEquals(MachoLoadCommandType(value), MachoLoadCommandType.valueOf(name))
    }
    // 2147483688 is 0x80000028, so the decimal form also reaches LC_MAIN.
    assertEquals(MachoLoadCommandType.LC_MAIN, Json.decodeFromString(MachoLoadCommandType.serializer(), "2147483688"))
  }

  @Test
  fun orderIsUnsigned() {
    assertTrue(MachoFileType(0x80000000u) > MachoFileType.MH_FILESET)
    // The high bit of LC_MAIN puts it above LC_BUILD_VERSION under unsigned order.
    assertTrue(MachoLoadCommandType.LC_MAIN > MachoLoadCommandType.LC_BUILD_VERSION)
    assertTrue(MachoFileType.MH_OBJECT < MachoFileType.MH_EXECUTE)
  }
}
