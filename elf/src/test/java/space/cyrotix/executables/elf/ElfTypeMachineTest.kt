/*
 * Checks the 16-bit ElfType and ElfMachine values: JSON by name or number, four-digit hex
 * printing, parsing, and unsigned order.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ElfTypeMachineTest {
    @Test
    fun typeAndMachineGoThroughJson() {
        assertEquals(ElfType.ET_DYN, Json.decodeFromString(ElfType.serializer(), "\"ET_DYN\""))
        // Numbers keep their low 16 bits: 65024 is 0xfe00, and -512 is 0xfe00 too, so both give
        // ET_LOOS.
        assertEquals(ElfType.ET_LOOS, Json.decodeFromString(ElfType.serializer(), "65024"))
        assertEquals(ElfType.ET_LOOS, Json.decodeFromString(ElfType.serializer(), "-512"))
        assertEquals(ElfMachine.X86_64, Json.decodeFromString(ElfMachine.serializer(), "62"))
        // 65536 is 0x10000; its low 16 bits are zero, which is NONE.
        assertEquals(ElfMachine.NONE, Json.decodeFromString(ElfMachine.serializer(), "65536"))
        assertEquals(ElfMachine.ARM, Json.decodeFromString(ElfMachine.serializer(), "\"ARM\""))
        // 0xffff is named ET_HIPROC, while the unnamed 101 encodes as four padded hex digits,
        // 0x0065.
        assertEquals("\"ET_HIPROC\"", Json.encodeToString(ElfType.serializer(), ElfType(0xffffu)))
        assertEquals("\"0x0065\"", Json.encodeToString(ElfMachine.serializer(), ElfMachine(101)))
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfType.serializer(), "\"ET_BOGUS\"") }
        // Names are case-sensitive.
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfMachine.serializer(), "\"arm\"") }
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfMachine.serializer(), "3.5") }
    }

    @Test
    fun namesAndHexInAndOut() {
        assertEquals(ElfType.ET_LOPROC, ElfType.valueOf("ET_LOPROC"))
        assertEquals(ElfType(5), ElfType.valueOf("ElfType(0x0005)"))
        assertEquals("0x0005", ElfType(5).toString())
        // toString pads to four hex digits.
        assertEquals("0xfe01", ElfType(0xfe01u).toString())
        assertEquals(ElfMachine.ST200, ElfMachine.valueOf("ST200"))
        assertEquals(ElfMachine(0xffffu), ElfMachine.valueOf("0xffff"))
        // -1 prints as 0xffff.
        assertEquals("0xffff", ElfMachine(-1).toString())
        assertNull(ElfType.valueOfOrNull("0x0005"))
        // valueOfOrNull matches exact names only, so hex and lowercase both give null.
        assertNull(ElfMachine.valueOfOrNull("x86_64"))
        // Hex past 16 bits throws NumberFormatException, while decimal throws
        // IllegalArgumentException.
        assertFailsWith<NumberFormatException> { ElfType.valueOf("0x10000") }
        assertFailsWith<IllegalArgumentException> { ElfMachine.valueOf("62") }
    }

    @Test
    fun orderIsUnsigned() {
        // ET_LOOS, 0xfe00, outranks ET_CORE because comparison is unsigned.
        assertTrue(ElfType.ET_LOOS > ElfType.ET_CORE)
        assertTrue(ElfType.ET_HIPROC > ElfType.ET_LOPROC)
        assertTrue(ElfMachine.ARM < ElfMachine.X86_64)
        assertTrue(ElfMachine(0x8000u) > ElfMachine.ST200)
    }
}
