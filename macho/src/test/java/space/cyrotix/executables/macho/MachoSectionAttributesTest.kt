/*
 * Checks MachoSectionAttributes as a bit set of section attribute flags. It covers JSON encoding
 * and decoding, set-style membership and size, the order and text that toString gives, and how
 * valueOf parses a single name or hex value. From these cases, S_ATTR_LOC_RELOC is 0x100,
 * S_ATTR_EXT_RELOC is 0x200, S_ATTR_SOME_INSTRUCTIONS is 0x400 and S_ATTR_PURE_INSTRUCTIONS is
 * 0x80000000, while 0x800 has no name.
 */
package space.cyrotix.executables.macho

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MachoSectionAttributesTest {
    @Test
    fun sectionAttributesGoThroughJson() {
        val attrs = MachoSectionAttributes.S_ATTR_SOME_INSTRUCTIONS + MachoSectionAttributes.S_ATTR_PURE_INSTRUCTIONS
        val serializer = MachoSectionAttributes.serializer()
        // The decoder takes a JSON array that mixes names and raw numbers in any order; 1024 is
        // 0x400, which is S_ATTR_SOME_INSTRUCTIONS, so the result equals the set built above.
        assertEquals(attrs, Json.decodeFromString(serializer, "[\"S_ATTR_PURE_INSTRUCTIONS\", 1024]"))
        // A bare number decodes too; 4294968320 is 2^32 + 1024, so the expected result shows that
        // only the low 32 bits are kept.
        assertEquals(MachoSectionAttributes.S_ATTR_SOME_INSTRUCTIONS, Json.decodeFromString(serializer, "4294968320"))
        assertEquals(MachoSectionAttributes.S_ATTR_NO_TOC, Json.decodeFromString(serializer, "\"S_ATTR_NO_TOC\""))
        // Encoding writes names in ascending bit order, so the high PURE bit comes after SOME even
        // though the set was built the other way round.
        assertEquals("[\"S_ATTR_SOME_INSTRUCTIONS\",\"S_ATTR_PURE_INSTRUCTIONS\"]", Json.encodeToString(serializer, attrs))
        val odd = MachoSectionAttributes(0x800u) or MachoSectionAttributes.S_ATTR_LOC_RELOC
        // The unnamed 0x800 bit must survive a round trip alongside a named one.
        assertEquals(odd, Json.decodeFromString(serializer, Json.encodeToString(serializer, odd)))
        assertFailsWith<SerializationException> { Json.decodeFromString(serializer, "[\"S_ATTR_BOGUS\"]") }
        // A fractional number is rejected, not rounded.
        assertFailsWith<SerializationException> { Json.decodeFromString(serializer, "[1.5]") }
    }

    @Test
    fun setOperationsAndEquality() {
        val attrs = MachoSectionAttributes.S_ATTR_EXT_RELOC or MachoSectionAttributes.S_ATTR_LOC_RELOC
        assertEquals(MachoSectionAttributes(0x300u), attrs)
        assertEquals(MachoSectionAttributes(0x300u).hashCode(), attrs.hashCode())
        assertNotEquals(MachoSectionAttributes.S_ATTR_EXT_RELOC, attrs)
        // size counts the set bits, as if each flag were one element of a Set.
        assertEquals(2, attrs.size)
        assertTrue(MachoSectionAttributes.S_ATTR_LOC_RELOC in attrs)
        assertFalse(MachoSectionAttributes.S_ATTR_NO_TOC in attrs)
        // ZERO has no bits set, so it is contained in every value.
        assertTrue(MachoSectionAttributes.ZERO in attrs)
        assertTrue(attrs.containsAll(listOf(MachoSectionAttributes.S_ATTR_EXT_RELOC)))
        assertFalse(attrs.containsAll(listOf(MachoSectionAttributes.S_ATTR_EXT_RELOC, MachoSectionAttributes.S_ATTR_NO_TOC)))
    }

    @Test
    fun pureInstructionsComesLastAndEachBitPrintsByName() {
        val attrs = MachoSectionAttributes(0x80000500u)
        assertEquals(
            listOf(MachoSectionAttributes.S_ATTR_LOC_RELOC, MachoSectionAttributes.S_ATTR_SOME_INSTRUCTIONS, MachoSectionAttributes.S_ATTR_PURE_INSTRUCTIONS),
            attrs.toList(),
        )
        assertEquals("S_ATTR_LOC_RELOC | S_ATTR_SOME_INSTRUCTIONS | S_ATTR_PURE_INSTRUCTIONS", attrs.toString())
        // A bit with no name prints as eight-digit hex.
        assertEquals("0x00000800", MachoSectionAttributes(0x800u).toString())
    }

    @Test
    fun valueOfReadsNamesAndHex() {
        assertEquals(MachoSectionAttributes.S_ATTR_PURE_INSTRUCTIONS, MachoSectionAttributes.valueOf("0x80000000"))
        assertEquals(MachoSectionAttributes(0x800u), MachoSectionAttributes.valueOf("MachoSectionAttributes(0x00000800)"))
        assertEquals(MachoSectionAttributes.S_ATTR_LIVE_SUPPORT, MachoSectionAttributes.valueOf("S_ATTR_LIVE_SUPPORT"))
        // Hex text must have all eight digits, as toString writes it; the short form gives null.
        assertNull(MachoSectionAttributes.valueOfOrNull("0x800"))
        // valueOf takes a single name and does not read the joined form that toString prints.
        assertFailsWith<IllegalArgumentException> { MachoSectionAttributes.valueOf("S_ATTR_LOC_RELOC | S_ATTR_EXT_RELOC") }
    }
}
