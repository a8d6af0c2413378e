/*
 * Checks the fixed-width ELF primitives: JSON as bare numbers, narrowing casts that keep low bits,
 * widening that follows signedness, and ordering.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PrimitiveTest {
    @Test
    fun fixedWidthValuesAreJsonNumbers() {
        assertEquals("65535", Json.encodeToString(Elf32Half.serializer(), Elf32Half(0xffffu)))
        assertEquals("-5", Json.encodeToString(Elf32Sword.serializer(), Elf32Sword(-5)))
        assertEquals("18446744073709551615", Json.encodeToString(Elf64Addr.serializer(), Elf64Addr(ULong.MAX_VALUE)))
        assertEquals(Elf32Word(0xffffffffu), Json.decodeFromString(Elf32Word.serializer(), "4294967295"))
        assertEquals(Elf32Off(52u), Json.decodeFromString(Elf32Off.serializer(), "52"))
    }

    @Test
    fun narrowingKeepsLowBitsAndSignedCastsReinterpret() {
        val half: Primitive = Elf32Half(0x1234u)
        // 0x1234 narrowed to a byte keeps 0x34.
        assertEquals(0x34u.toUByte(), half.castToUByte())
        assertEquals(0x1234u.toUShort(), half.castToUShort())
        // Signed narrowing reinterprets the bits, so 0xff becomes -1.
        assertEquals((-1).toByte(), Elf64Half(0xffu).castToByte())
        assertEquals((-1).toShort(), Elf32Addr(0xffffu).castToShort())
        // Only the low 32 bits, 0x89abcdef, survive, and they read as a negative Int.
        assertEquals(0x89abcdef.toInt(), Elf64Addr(0x0123456789abcdefuL).castToInt())
        assertEquals(0x89abcdefu, Elf64Off(0x0123456789abcdefuL).castToUInt())
    }

    @Test
    fun signedWordWidensSignExtended() {
        // A signed word sign-extends, so -1 widens to all ones.
        assertEquals(ULong.MAX_VALUE, Elf32Sword(-1).castToULong())
        assertEquals(-2L, Elf32Sword(-2).castToLong())
        // An unsigned word zero-extends, so 0xffffffff stays 4294967295.
        assertEquals(0xffffffffL, Elf32Word(0xffffffffu).castToLong())
        assertEquals(-1L, Elf64Sxword(-1).castToLong())
    }

    @Test
    fun orderFollowsSignedness() {
        assertTrue(Elf32Word(0xffffffffu) > Elf32Word(1u))
        assertTrue(Elf32Half(0xffffu) > Elf32Half(1u))
        assertTrue(Elf64Addr(ULong.MAX_VALUE) > Elf64Addr(0uL))
        // Sword compares signed, so -1 sorts below 0.
        assertTrue(Elf32Sword(-1) < Elf32Sword(0))
    }
}
