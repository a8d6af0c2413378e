/*
 * Checks the 32-bit segment type ElfPType: JSON by name, decimal or hex string, naming and
 * unsigned order, and that UInt factories keep every bit in the Int value.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ElfPTypeTest {
    @Test
    fun segmentTypeGoesThroughJson() {
        assertEquals(ElfPType.PT_LOAD, Json.decodeFromString(ElfPType.serializer(), "\"PT_LOAD\""))
        assertEquals(ElfPType.PT_GNU_STACK, Json.decodeFromString(ElfPType.serializer(), "1685382481"))
        // Decimal JSON numbers up to 4294967295 are accepted as unsigned.
        assertEquals(ElfPType(0xffffffffu), Json.decodeFromString(ElfPType.serializer(), "4294967295"))
        // String input may also use the type-name form, while a hex string past 32 bits fails.
        assertEquals(ElfPType(0x60000000u), Json.decodeFromString(ElfPType.serializer(), "\"ElfPType(0x60000000)\""))
        assertEquals("\"PT_INTERP\"", Json.encodeToString(ElfPType.serializer(), ElfPType.PT_INTERP))
        assertEquals("\"0x60000000\"", Json.encodeToString(ElfPType.serializer(), ElfPType(0x60000000)))
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfPType.serializer(), "\"PT_BOGUS\"") }
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfPType.serializer(), "\"0x100000000\"") }
    }

    @Test
    fun namesHexAndUnsignedOrder() {
        assertEquals(ElfPType.PT_HIPROC, ElfPType.valueOf("PT_HIPROC"))
        // -1 prints unsigned, as 0xffffffff.
        assertEquals("0xffffffff", ElfPType(-1).toString())
        assertNull(ElfPType.valueOfOrNull("0x1"))
        assertFailsWith<IllegalArgumentException> { ElfPType.valueOf("1") }
        // 0x80000000 sorts above PT_HIPROC because comparison is unsigned.
        assertTrue(ElfPType(0x80000000u) > ElfPType.PT_HIPROC)
        assertTrue(ElfPType.PT_NULL < ElfPType.PT_LOAD)
    }

    @Test
    fun unsignedFactoriesKeepAll32Bits() {
        // The UInt factory stores the bits unchanged, so 0xffffffff becomes -1.
        assertEquals(-1, ElfPType(0xffffffffu).value)
        assertEquals(0x80000005u.toInt(), ElfPFlags(0x80000005u).value)
        assertEquals(0xfffffff0u.toInt(), ElfSType(0xfffffff0u).value)
    }
}
