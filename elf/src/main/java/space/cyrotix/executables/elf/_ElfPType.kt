/*
 * Builds an ElfPType by reinterpreting the unsigned 32 bits as an Int.
 */
@file:JvmName("_ElfPType")

package space.cyrotix.executables.elf

fun ElfPType(value: UInt): ElfPType = ElfPType(value.toInt())
