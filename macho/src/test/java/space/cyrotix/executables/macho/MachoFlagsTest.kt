/*
 * Checks MachoFlags as a set of 32-bit header flags: JSON in mixed shapes, equality, set
 * operations, iteration order, printing and parsing. A value is a bitmask whose elements are its
 * single set bits, named or not.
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

class MachoFlagsTest {
    @Test
    fun headerFlagsGoThroughJson() {
        val flags = MachoFlags.MH_NOUNDEFS + MachoFlags.MH_DYLDLINK + MachoFlags.MH_PIE
        // Inside an array, a number is a mask that may hold several flags: 5 adds both MH_NOUNDEFS
        // and MH_DYLDLINK.
        assertEquals(flags, Json.decodeFromString(MachoFlags.serializer(), "[\"MH_PIE\", 5, \"MH_NOUNDEFS\"]"))
        assertEquals(MachoFlags.MH_TWOLEVEL, Json.decodeFromString(MachoFlags.serializer(), "\"MH_TWOLEVEL\""))
        // 2147483648 is the top bit alone, stored as a negative Int and named MH_DYLIB_IN_CACHE.
        assertEquals(MachoFlags.MH_DYLIB_IN_CACHE, Json.decodeFromString(MachoFlags.serializer(), "2147483648"))
        assertEquals("[\"MH_NOUNDEFS\",\"MH_DYLDLINK\",\"MH_PIE\"]", Json.encodeToString(MachoFlags.serializer(), flags))
        val odd = MachoFlags(0x10000000u) or MachoFlags.MH_DYLIB_IN_CACHE
        // The unnamed bit 0x10000000 survives a round trip beside a named one.
        assertEquals(odd, Json.decodeFromString(MachoFlags.serializer(), Json.encodeToString(MachoFlags.serializer(), odd)))
        assertFailsWith<SerializationException> { Json.decodeFromString(MachoFlags.serializer(), "[\"MH_BOGUS\"]") }
        // A nested array is rejected.
        assertFailsWith<SerializationException> { Json.decodeFromString(MachoFlags.serializer(), "[[1]]") }
    }

    @Test
    fun setOperationsAndEquality() {
        val flags = MachoFlags.MH_NOUNDEFS or MachoFlags.MH_DYLDLINK
        // Equality and hashCode follow the bits, yet the set does not equal the raw Int 5.
        assertEquals(MachoFlags(5), flags)
        assertEquals(MachoFlags(5).hashCode(), flags.hashCode())
        assertNotEquals(MachoFlags.MH_NOUNDEFS, flags)
        assertFalse(flags.equals(5))
        assertEquals(flags, flags + MachoFlags.MH_NOUNDEFS)
        assertEquals(2, flags.size)
        assertTrue(MachoFlags.MH_DYLDLINK in flags)
        assertFalse(MachoFlags.MH_PIE in flags)
        // in is a subset test, so ZERO is in every set.
        assertTrue(MachoFlags.ZERO in flags)
        assertTrue(flags.containsAll(listOf(MachoFlags.MH_DYLDLINK, MachoFlags.MH_NOUNDEFS)))
        assertFalse(flags.containsAll(listOf(MachoFlags.MH_NOUNDEFS, MachoFlags.MH_PIE)))
        assertTrue(MachoFlags.ZERO.isEmpty())
    }

    @Test
    fun iteratesLowestBitFirstAndPrintsJoined() {
        val flags = MachoFlags.MH_DYLIB_IN_CACHE + MachoFlags(0x10000000u) + MachoFlags.MH_INCRLINK
        // Iteration runs from the lowest set bit up: MH_INCRLINK, then the unnamed bit, then the
        // top bit.
        assertEquals(listOf(MachoFlags.MH_INCRLINK, MachoFlags(0x10000000), MachoFlags.MH_DYLIB_IN_CACHE), flags.toList())
        assertEquals("MH_INCRLINK | 0x10000000 | MH_DYLIB_IN_CACHE", flags.toString())
        // Int.MIN_VALUE is the top bit alone, so it prints as its name.
        assertEquals("MH_DYLIB_IN_CACHE", MachoFlags(Int.MIN_VALUE).toString())
        assertEquals("", MachoFlags.ZERO.toString())
    }

    @Test
    fun valueOfReadsNamesAndHex() {
        assertEquals(MachoFlags.MH_DYLIB_IN_CACHE, MachoFlags.valueOf("0x80000000"))
        assertEquals(MachoFlags(5), MachoFlags.valueOf("MachoFlags(0x5)"))
        assertEquals(MachoFlags.MH_SIM_SUPPORT, MachoFlags.valueOf("MH_SIM_SUPPORT"))
        assertNull(MachoFlags.valueOfOrNull("0x5"))
        // Decimal strings throw IllegalArgumentException, while hex past 32 bits throws
        // NumberFormatException.
        assertFailsWith<IllegalArgumentException> { MachoFlags.valueOf("5") }
        assertFailsWith<NumberFormatException> { MachoFlags.valueOf("0x100000000") }
    }
}
