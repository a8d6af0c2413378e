/*
 * Holds the 64-bit ELF header fields that validate checks, keeping both table offsets as raw ULong
 * values.
 */
package space.cyrotix.executables.elf

internal data class Elf64Ehdr(
    override val eType: ElfType,
    override val eVersion: Elf64Word,
    val ePhoff: ULong,
    val eShoff: ULong,
    override val eEhsize: Elf64Half,
    override val eShnum: Elf64Half,
    override val eShstrndx: Elf64Half,
) : ElfEhdr
