package space.cyrotix.executables.elf

/**
 * The ELF file header, in its 32-bit or 64-bit layout; validate checks it.
 */
internal sealed interface ElfEhdr {
    val eType: ElfType
    /**
     * Typed Primitive so both layouts fit; read the number through the concrete class.
     */
    val eVersion: Primitive
    val eEhsize: Primitive
    val eShnum: Primitive
    val eShstrndx: Primitive
}
