/*
 * Checks MachoSectionType as a single 32-bit section type value. It covers JSON decoding from a
 * name, a number or a text form, JSON encoding as a name or a hex string, valueOf parsing, and
 * unsigned ordering.
 */
package space.cyrotix.executables.macho

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MachoSectionTypeTest {
    @Test
    fun sectionTypeGoesThroughJson() {
        assertEquals(MachoSectionType.S_ZEROFILL, Json.decodeFromString(MachoSectionType.serializer(), "\"S_ZEROFILL\""))
        assertEquals(MachoSectionType.S_SYMBOL_STUBS, Json.decodeFromString(MachoSectionType.serializer(), "8"))
        // 4294967297 is 2^32 + 1, and the low 32 bits give 1, which is S_ZEROFILL.
        assertEquals(MachoSectionType.S_ZEROFILL, Json.decodeFromString(MachoSectionType.serializer(), "4294967297"))
        assertEquals(MachoSectionType(0x20), Json.decodeFromString(MachoSectionType.serializer(), "\"MachoSectionType(0x20)\""))
        assertEquals("\"S_CSTRING_LITERALS\"", Json.encodeToString(MachoSectionType.serializer(), MachoSectionType(2)))
        // A type with no name encodes as a quoted eight-digit hex string.
        assertEquals("\"0x00000020\"", Json.encodeToString(MachoSectionType.serializer(), MachoSectionType(0x20)))
        assertFailsWith<SerializationException> { Json.decodeFromString(MachoSectionType.serializer(), "\"S_BOGUS\"") }
        assertFailsWith<SerializationException> { Json.decodeFromString(MachoSectionType.serializer(), "true") }
    }

    @Test
    fun namesHexAndUnsignedOrder() {
        // The Int constructor keeps the bit pattern, so -1 equals 0xffffffff.
        assertEquals(MachoSectionType(-1), MachoSectionType.valueOf("0xffffffff"))
        assertEquals("0xffffffff", MachoSectionType(0xffffffffu).toString())
        assertEquals(MachoSectionType.S_LAZY_SYMBOL_POINTERS, MachoSectionType.valueOf("S_LAZY_SYMBOL_POINTERS"))
        // Short hex without all eight digits is not read and gives null.
        assertNull(MachoSectionType.valueOfOrNull("0x20"))
        // Plain decimal text is not read.
        assertFailsWith<IllegalArgumentException> { MachoSectionType.valueOf("32") }
        // Comparison is unsigned: -1 is 0xffffffff, which is above S_SYMBOL_STUBS at 8.
        assertTrue(MachoSectionType(-1) > MachoSectionType.S_SYMBOL_STUBS)
        assertTrue(MachoSectionType.S_REGULAR < MachoSectionType.S_ZEROFILL)
    }
}
