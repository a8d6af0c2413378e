/*
 * Builds an ElfSType by reinterpreting the unsigned 32 bits as an Int.
 */
@file:JvmName("_ElfSType")

package space.cyrotix.executables.elf

fun ElfSType(value: UInt): ElfSType = ElfSType(value.toInt())
