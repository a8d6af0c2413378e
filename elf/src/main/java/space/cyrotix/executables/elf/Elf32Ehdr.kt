/*
 * Holds the 32-bit ELF header fields that validate checks, keeping both table offsets as raw UInt
 * values.
 */
package space.cyrotix.executables.elf

internal data class Elf32Ehdr(
    override val eType: ElfType,
    override val eVersion: Elf32Word,
    val ePhoff: UInt,
    val eShoff: UInt,
    override val eEhsize: Elf32Half,
    override val eShnum: Elf32Half,
    override val eShstrndx: Elf32Half,
) : ElfEhdr
