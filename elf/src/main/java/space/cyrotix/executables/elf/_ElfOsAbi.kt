@file:JvmName("_ElfOsAbi")

package space.cyrotix.executables.elf

/**
 * Bit reinterpretation: the Byte -1 maps to 0xFF, and every value round-trips.
 */
fun ElfOsAbi(value: Byte): ElfOsAbi = ElfOsAbi(value.toUByte())
