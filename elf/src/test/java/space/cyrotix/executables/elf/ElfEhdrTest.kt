/*
 * Checks validate on ELF headers against a 1000-byte file. It covers which file types pass, that
 * version and header size match the class, that nonzero table offsets lie before the file end, and
 * that the section-name index stays below a nonzero section count. Each rejection is matched by
 * its exact message.
 */
package space.cyrotix.executables.elf

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ElfEhdrTest {
    /**
     * Defaults form a valid 32-bit executable header: a 52-byte header, tables at 52 and 900, and
     * three sections with names in section 2.
     */
    private fun elf32(
        type: ElfType = ElfType.ET_EXEC, version: UInt = 1u, phoff: UInt = 52u, shoff: UInt = 900u,
        ehsize: UShort = 52u, shnum: UShort = 3u, shstrndx: UShort = 2u,
    ) = Elf32Ehdr(type, Elf32Word(version), phoff, shoff, Elf32Half(ehsize), Elf32Half(shnum), Elf32Half(shstrndx))

    private fun elf64(
        type: ElfType = ElfType.ET_DYN, phoff: ULong = 64uL, shoff: ULong = 900uL, ehsize: UShort = 64u,
    ) = Elf64Ehdr(type, Elf64Word(1u), phoff, shoff, Elf64Half(ehsize), Elf64Half(3u), Elf64Half(2u))

    /**
     * Fails unless validate throws ElfFileException with exactly this message.
     */
    private fun rejects(header: ElfEhdr, message: String) =
        assertEquals(message, assertFailsWith<ElfFileException> { header.validate(1000) }.message)

    @Test
    fun goodHeadersPass() {
        elf32().validate(1000)
        elf64().validate(1000)
        elf32(type = ElfType(0xff42u)).validate(1000)
        elf64(type = ElfType.ET_HIPROC).validate(1000)
        // Zero offsets pass even against a 10-byte file, so a zero offset is not held to the file
        // end.
        elf32(phoff = 0u, shoff = 0u).validate(10)
        // With no sections the name index is not checked, so 7 passes.
        elf32(shnum = 0u, shstrndx = 7u).validate(1000)
    }

    @Test
    fun typeMustBeKnownOrProcessorSpecific() {
        rejects(elf32(type = ElfType.ET_NONE), "Invalid file type: ET_NONE")
        rejects(elf64(type = ElfType.ET_LOOS), "Unknown file type: ET_LOOS")
        // An unnamed type is printed as four hex digits.
        rejects(elf32(type = ElfType(5)), "Unknown file type: 0x0005")
    }

    @Test
    fun versionAndHeaderSizeMustFitTheClass() {
        rejects(elf32(version = 2u), "Invalid ELF version: 2, expected 1")
        rejects(elf32(ehsize = 64u), "Invalid ELF header size: 64, expected 52")
        rejects(elf64(ehsize = 52u), "Invalid ELF header size: 52, expected 64")
    }

    @Test
    fun tableOffsetsMustLieInsideTheFile() {
        // An offset equal to the file size already fails; it must be strictly below it.
        rejects(elf32(phoff = 1000u), "Program header table offset 1000 is beyond file end (1000)")
        rejects(elf32(shoff = 4000000000u), "Section header table offset 4000000000 is beyond file end (1000)")
        rejects(elf64(phoff = 5000uL), "Program header table offset 5000 is beyond file end (1000)")
        rejects(elf64(shoff = 1000uL), "Section header table offset 1000 is beyond file end (1000)")
    }

    @Test
    fun sectionNameIndexMustBeBelowTheSectionCount() {
        rejects(elf32(shstrndx = 3u), "Section header string table index (3) is out of bounds (section count: 3)")
        elf32(shnum = 4u, shstrndx = 3u).validate(1000)
    }
}
