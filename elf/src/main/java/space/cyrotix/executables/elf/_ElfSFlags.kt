/*
 * Builds ElfSFlags by reinterpreting the unsigned 64 bits as a Long.
 */
@file:JvmName("_ElfSFlags")

package space.cyrotix.executables.elf

fun ElfSFlags(value: ULong): ElfSFlags = ElfSFlags(value.toLong())
