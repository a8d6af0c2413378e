/*
 * Builds an ElfMachine from an unsigned value, reinterpreting its 16 bits.
 */
@file:JvmName("_ElfMachine")

package space.cyrotix.executables.elf

fun ElfMachine(value: UShort): ElfMachine = ElfMachine(value.toShort())
