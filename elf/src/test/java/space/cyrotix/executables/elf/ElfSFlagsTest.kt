/*
 * Checks ElfSFlags as a set of 64-bit section flags: JSON in several shapes, set operations,
 * iteration order, printing and parsing. A value is a bitmask whose elements are its single set
 * bits, and named and unnamed bits are treated alike.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ElfSFlagsTest {
    @Test
    fun sectionFlagsGoThroughJson() {
        val flags = ElfSFlags.SHF_WRITE + ElfSFlags.SHF_EXECINSTR
        // An array may mix names and numbers; the 1 repeats SHF_WRITE and merges, so the result
        // holds bits 1 and 4.
        assertEquals(flags, Json.decodeFromString(ElfSFlags.serializer(), "[\"SHF_EXECINSTR\", 1, \"SHF_WRITE\"]"))
        assertEquals(ElfSFlags.SHF_ALLOC, Json.decodeFromString(ElfSFlags.serializer(), "\"SHF_ALLOC\""))
        // A bare number is the whole mask: 5 is SHF_WRITE plus SHF_EXECINSTR.
        assertEquals(flags, Json.decodeFromString(ElfSFlags.serializer(), "5"))
        // Encoding writes an array of names in bit order.
        assertEquals("[\"SHF_WRITE\",\"SHF_EXECINSTR\"]", Json.encodeToString(ElfSFlags.serializer(), flags))
        val odd = ElfSFlags(0x8000000000000008uL) or ElfSFlags.SHF_RO_AFTER_INIT
        // A mask with unnamed bits, including the top one, survives encoding and decoding.
        assertEquals(odd, Json.decodeFromString(ElfSFlags.serializer(), Json.encodeToString(ElfSFlags.serializer(), odd)))
        assertEquals("[]", Json.encodeToString(ElfSFlags.serializer(), ElfSFlags.ZERO))
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfSFlags.serializer(), "[\"SHF_BOGUS\"]") }
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfSFlags.serializer(), "\"0x10000000000000000\"") }
    }

    @Test
    fun setOperations() {
        val flags = ElfSFlags.SHF_ALLOC or ElfSFlags.SHF_EXECINSTR
        // Adding a bit that is already present changes nothing.
        assertEquals(flags, flags + ElfSFlags.SHF_ALLOC)
        assertEquals(2, flags.size)
        // size counts set bits, so SHF_MASKPROC holds four.
        assertEquals(4, ElfSFlags.SHF_MASKPROC.size)
        assertTrue(ElfSFlags.SHF_ALLOC in flags)
        assertFalse(ElfSFlags.SHF_WRITE in flags)
        // in is a subset test: ZERO is in every set, and a two-bit value needs both of its bits.
        assertTrue(ElfSFlags.ZERO in flags)
        assertFalse((ElfSFlags.SHF_ALLOC + ElfSFlags.SHF_WRITE) in flags)
        assertTrue(flags.containsAll(listOf(ElfSFlags.SHF_EXECINSTR, ElfSFlags.SHF_ALLOC)))
        assertFalse(flags.containsAll(listOf(ElfSFlags.SHF_ALLOC, ElfSFlags.SHF_WRITE)))
        assertTrue(ElfSFlags.ZERO.isEmpty())
    }

    @Test
    fun iteratesLowestBitFirstAndPrintsJoined() {
        val flags = ElfSFlags(0x8000000000000004uL) + ElfSFlags.SHF_WRITE
        // Iteration goes from the lowest set bit up, yielding single-bit values.
        assertEquals(listOf(ElfSFlags.SHF_WRITE, ElfSFlags.SHF_EXECINSTR, ElfSFlags(0x8000000000000000uL)), flags.toList())
        // toString joins elements with " | " and prints unnamed bits as unpadded hex; ZERO prints
        // as an empty string.
        assertEquals("SHF_WRITE | SHF_EXECINSTR | 0x8000000000000000", flags.toString())
        assertEquals("SHF_RELA_LIVEPATCH", ElfSFlags.SHF_RELA_LIVEPATCH.toString())
        assertEquals("", ElfSFlags.ZERO.toString())
    }

    @Test
    fun valueOfReadsNamesAndHex() {
        assertEquals(ElfSFlags.SHF_MASKPROC, ElfSFlags.valueOf("SHF_MASKPROC"))
        assertEquals(ElfSFlags(8L), ElfSFlags.valueOf("ElfSFlags(0x8)"))
        // Hex covers all 64 bits, so sixteen f digits read back as -1L.
        assertEquals(ElfSFlags(-1L), ElfSFlags.valueOf("0xffffffffffffffff"))
        assertNull(ElfSFlags.valueOfOrNull("0x8"))
        assertFailsWith<IllegalArgumentException> { ElfSFlags.valueOf("8") }
    }
}
