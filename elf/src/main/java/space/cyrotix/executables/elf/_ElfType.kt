/*
 * Builds an ElfType from an unsigned value; for example, 0xFFFFu becomes -1.
 */
@file:JvmName("_ElfType")

package space.cyrotix.executables.elf

fun ElfType(value: UShort): ElfType = ElfType(value.toShort())
