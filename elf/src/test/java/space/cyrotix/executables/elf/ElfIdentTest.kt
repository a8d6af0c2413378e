/*
 * Exercises the one-byte identification values ElfClass, ElfData and ElfOsAbi: their JSON form,
 * valueOf and valueOfOrNull parsing, toString, and unsigned ordering. Named values travel as names
 * and unnamed ones as two-digit hex strings, while numbers read from JSON are cut to their low
 * byte.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ElfIdentTest {
    @Test
    fun identificationValuesGoThroughJson() {
        assertEquals(ElfClass.ELFCLASS64, Json.decodeFromString(ElfClass.serializer(), "\"ELFCLASS64\""))
        // 257 is 0x101; only the low byte 1 is kept, giving ELFDATA2LSB.
        assertEquals(ElfData.ELFDATA2LSB, Json.decodeFromString(ElfData.serializer(), "257"))
        assertEquals(ElfOsAbi.ELFOSABI_LINUX, Json.decodeFromString(ElfOsAbi.serializer(), "259"))
        // -1 keeps only its low byte, 0xff.
        assertEquals(ElfOsAbi(0xffu), Json.decodeFromString(ElfOsAbi.serializer(), "-1"))
        assertEquals("\"ELFDATA2MSB\"", Json.encodeToString(ElfData.serializer(), ElfData.ELFDATA2MSB))
        assertEquals("\"0x7f\"", Json.encodeToString(ElfClass.serializer(), ElfClass(0x7f)))
        assertEquals("\"0x1f\"", Json.encodeToString(ElfOsAbi.serializer(), ElfOsAbi(0x1fu)))
        // Names are exact: an unknown name, a fraction or a lowercase word is rejected.
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfClass.serializer(), "\"ELFCLASS128\"") }
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfData.serializer(), "1.5") }
        assertFailsWith<SerializationException> { Json.decodeFromString(ElfOsAbi.serializer(), "\"linux\"") }
    }

    @Test
    fun valueOfReadsNamesAndHexAndValueOfOrNullOnlyNames() {
        assertEquals(ElfClass.ELFCLASS32, ElfClass.valueOf("ELFCLASS32"))
        // valueOf accepts a name, bare hex, or hex after the type name, with or without
        // parentheses.
        assertEquals(ElfClass(0x7f), ElfClass.valueOf("ElfClass(0x7f)"))
        assertEquals(ElfData(0x05), ElfData.valueOf("0x05"))
        assertEquals(ElfOsAbi(31u), ElfOsAbi.valueOf("ElfOsAbi0x1f"))
        assertEquals(ElfOsAbi.ELFOSABI_NSK, ElfOsAbi.valueOf("ELFOSABI_NSK"))
        assertEquals(ElfData.ELFDATANONE, ElfData.valueOfOrNull("ELFDATANONE"))
        // valueOfOrNull reads names only, so hex gives null.
        assertNull(ElfClass.valueOfOrNull("0x03"))
        assertNull(ElfOsAbi.valueOfOrNull("0x1f"))
    }

    @Test
    fun valueOfRejectsDecimalAndHexPastOneByte() {
        assertFailsWith<IllegalArgumentException> { ElfClass.valueOf("3") }
        // Hex beyond one byte fails while parsing the number, a NumberFormatException rather than
        // the IllegalArgumentException a decimal string gets.
        assertFailsWith<NumberFormatException> { ElfData.valueOf("0x100") }
        assertFailsWith<NumberFormatException> { ElfOsAbi.valueOf("0x100") }
    }

    @Test
    fun unnamedValuesPrintAsTwoHexDigitsAndReadBack() {
        assertEquals("0x03", ElfClass(3).toString())
        assertEquals("0xff", ElfData(0xffu).toString())
        assertEquals("ELFOSABI_SOLARIS", ElfOsAbi(6u).toString())
        // ElfClass(-1) prints 0xff, and valueOf reads that back to an equal value.
        for (v in listOf(ElfClass(3), ElfClass(-1))) assertEquals(v, ElfClass.valueOf(v.toString()))
    }

    @Test
    fun orderIsUnsigned() {
        assertTrue(ElfClass(0x80u) > ElfClass.ELFCLASS64)
        assertTrue(ElfData(0xffu) > ElfData.ELFDATA2MSB)
        assertTrue(ElfOsAbi(0xffu) > ElfOsAbi.ELFOSABI_NSK)
        // Sorting by the unsigned byte puts ElfClass(-1), that is 0xff, last.
        assertEquals(listOf(ElfClass.ELFCLASSNONE, ElfClass.ELFCLASS32, ElfClass(-1)), listOf(ElfClass(-1), ElfClass.ELFCLASS32, ElfClass.ELFCLASSNONE).sorted())
    }
}
