/*
 * Validates a parsed ELF header against the size of its file and throws ElfFileException at the
 * first check that fails. The checks run in a fixed order: file type, version, header size for the
 * 32- or 64-bit form, header table offsets, and then the section-name string table index.
 * Returning normally means every check passed.
 */
@file:JvmName("_ElfEhdr")

package space.cyrotix.executables.elf

internal fun ElfEhdr.validate(fileSize: Long) {
    when (eType) {
        ElfType.ET_NONE -> throw ElfFileException("Invalid file type: ET_NONE")

        ElfType.ET_REL,
        ElfType.ET_EXEC,
        ElfType.ET_DYN,
        ElfType.ET_CORE -> {
            // These are valid types, so do nothing.
        }

        else -> {
            // Processor-specific types are accepted as well
            // Any other value outside the processor-specific range, including OS-specific ones, is
            // rejected.
            if (eType.value !in ElfType.ET_LOPROC.value..ElfType.ET_HIPROC.value) {
                throw ElfFileException("Unknown file type: $eType")
            }
        }
    }

    // Version 1 is the only ELF version the standard defines.
    if (eVersion.castToInt() != 1) {
        throw ElfFileException("Invalid ELF version: ${eVersion.castToInt()}, expected 1")
    }

    // 52 and 64 are the standard ELF32 and ELF64 header sizes.
    val expectedEhdrSize = when (this) {
        is Elf32Ehdr -> 52
        is Elf64Ehdr -> 64
    }

    if (eEhsize.castToInt() != expectedEhdrSize) {
        throw ElfFileException("Invalid ELF header size: ${eEhsize.castToInt()}, expected $expectedEhdrSize")
    }

    // Another check: ensure offsets don't point beyond the end of the file.
    when (this) {
        is Elf32Ehdr -> {
            // A zero offset means the table is absent, so it is accepted; with fileSize 100,
            // offset 100 is rejected and offset 99 passes.
            if (ePhoff != 0u && ePhoff.toLong() >= fileSize)
                throw ElfFileException("Program header table offset $ePhoff is beyond file end ($fileSize)")
            if (eShoff != 0u && eShoff.toLong() >= fileSize)
                throw ElfFileException("Section header table offset $eShoff is beyond file end ($fileSize)")
        }

        is Elf64Ehdr -> {
            if (ePhoff != 0uL && ePhoff >= fileSize.toULong())
                throw ElfFileException("Program header table offset $ePhoff is beyond file end ($fileSize)")
            if (eShoff != 0uL && eShoff >= fileSize.toULong())
                throw ElfFileException("Section header table offset $eShoff is beyond file end ($fileSize)")
        }
    }

    // Validate e_shstrndx
    val shnum = eShnum.castToInt()
    val shstrndx = eShstrndx.castToInt()
    // When shnum is 0 the range is empty and the check is skipped; with shnum 5, any index of 5 or
    // more fails.
    if (shnum in 1..shstrndx) {
        throw ElfFileException("Section header string table index ($shstrndx) is out of bounds (section count: $shnum)")
    }

}
