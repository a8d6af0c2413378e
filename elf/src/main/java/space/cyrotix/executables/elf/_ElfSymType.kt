/*
 * Builds an ElfSymType by reinterpreting the unsigned byte's 8 bits as a Byte.
 */
@file:JvmName("_ElfSymType")

package space.cyrotix.executables.elf

fun ElfSymType(value: UByte): ElfSymType = ElfSymType(value.toByte())
