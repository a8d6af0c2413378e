/*
 * Builds an ElfSymVisibility by reinterpreting the unsigned byte's 8 bits as a Byte.
 */
@file:JvmName("_ElfSymVisibility")

package space.cyrotix.executables.elf

fun ElfSymVisibility(value: UByte): ElfSymVisibility = ElfSymVisibility(value.toByte())
