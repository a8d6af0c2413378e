/*
 * Builds ElfPFlags from an unsigned value, keeping all 32 bits unchanged.
 */
@file:JvmName("_ElfPFlags")

package space.cyrotix.executables.elf

fun ElfPFlags(value: UInt): ElfPFlags = ElfPFlags(value.toInt())
