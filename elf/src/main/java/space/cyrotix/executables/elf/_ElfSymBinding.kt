/*
 * Builds an ElfSymBinding from an unsigned byte; for example, 255u becomes -1.
 */
@file:JvmName("_ElfSymBinding")

package space.cyrotix.executables.elf

fun ElfSymBinding(value: UByte): ElfSymBinding = ElfSymBinding(value.toByte())
