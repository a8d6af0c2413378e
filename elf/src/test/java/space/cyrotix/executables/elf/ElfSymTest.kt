/*
 * Checks the one-byte symbol attributes ElfSymBinding, ElfSymType and ElfSymVisibility: JSON by
 * name or number, hex parsing and printing, and unsigned order. For binding and type, 0xff is the
 * UNKNOWN constant, which sorts above the processor-specific bounds.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ElfSymTest {
    @Test
    fun symbolAttributesGoThroughJson() {
        // JSON numbers keep their low byte: 258 is 0x102, so 2, STB_WEAK; likewise 262 gives
        // STT_TLS.
        assertEquals(ElfSymBinding.STB_WEAK, Json.decodeFromString(ElfSymBinding.serializer(), "258"))
        assertEquals(ElfSymBinding.STB_GLOBAL, Json.decodeFromString(ElfSymBinding.serializer(), "\"STB_GLOBAL\""))
        assertEquals(ElfSymType.STT_TLS, Json.decodeFromString(ElfSymType.serializer(), "262"))
        // -1 becomes 0xff, the UNKNOWN constant.
        assertEquals(ElfSymType.UNKNOWN, Json.decodeFromString(ElfSymType.serializer(), "-1"))
        assertEquals(ElfSymVisibility.STV_HIDDEN, Json.decodeFromString(ElfSymVisibility.serializer(), "258"))
        assertEquals(ElfSymVisibility.STV_PROTECTED, Json.decodeFromString(ElfSymVisibility.serializer(), "\"STV_PROTECTED\""))
        assertEquals("\"STT_FUNC\"", Json.encodeToString(ElfSymType.serializer(), ElfSymType.STT_FUNC))
        // Unnamed visibility encodes as two hex digits, while a binding of 0xff encodes as the
        // name UNKNOWN.
        assertEquals("\"0x07\"", Json.encodeToString(ElfSymVisibility.serializer(), ElfSymVisibility(7)))
        assertEquals("\"UNKNOWN\"", Json.encodeToString(ElfSymBinding.serializer(), ElfSymBinding(0xffu)))
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfSymBinding.serializer(), "1.5") }
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfSymType.serializer(), "\"STT_BOGUS\"") }
        // A hex string past one byte is rejected.
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfSymVisibility.serializer(), "\"0x100\"") }
    }

    @Test
    fun namesAndHexInAndOut() {
        assertEquals(ElfSymBinding.STB_LOPROC, ElfSymBinding.valueOf("STB_LOPROC"))
        assertEquals(ElfSymBinding(3u), ElfSymBinding.valueOf("ElfSymBinding(0x03)"))
        assertEquals(ElfSymType(7u), ElfSymType.valueOf("0x07"))
        // Hex that matches a named constant yields that constant.
        assertEquals(ElfSymType.UNKNOWN, ElfSymType.valueOf("0xff"))
        assertEquals(ElfSymVisibility(7), ElfSymVisibility.valueOf("ElfSymVisibility(0x07)"))
        assertEquals("0x07", ElfSymType(7u).toString())
        // A binding above 15 is kept and printed in full.
        assertEquals("0x10", ElfSymBinding(16u).toString())
        // valueOfOrNull reads names only, so each hex string yields null.
        assertNull(ElfSymBinding.valueOfOrNull("0x03"))
        assertNull(ElfSymType.valueOfOrNull("0x07"))
        assertNull(ElfSymVisibility.valueOfOrNull("0x07"))
        // valueOf does not accept plain decimal.
        assertFailsWith<IllegalArgumentException> { ElfSymBinding.valueOf("1") }
        assertFailsWith<IllegalArgumentException> { ElfSymType.valueOf("7") }
    }

    @Test
    fun orderIsUnsigned() {
        // UNKNOWN ranks above the HIPROC bound under unsigned order.
        assertTrue(ElfSymBinding.UNKNOWN > ElfSymBinding.STB_HIPROC)
        assertTrue(ElfSymType.UNKNOWN > ElfSymType.STT_HIPROC)
        assertTrue(ElfSymVisibility.UNKNOWN > ElfSymVisibility.STV_PROTECTED)
        assertTrue(ElfSymVisibility.STV_DEFAULT < ElfSymVisibility.STV_INTERNAL)
    }
}
