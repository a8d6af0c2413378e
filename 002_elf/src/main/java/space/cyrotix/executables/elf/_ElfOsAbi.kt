@file:JvmName("_ElfOsAbi")

package space.cyrotix.executables.elf

/**
 * Bit reinterpretation: 0xFF maps to the Byte -1, and every value round-trips.
 */
fun ElfOsAbi(value: UByte): ElfOsAbi = ElfOsAbi(value.toByte())
