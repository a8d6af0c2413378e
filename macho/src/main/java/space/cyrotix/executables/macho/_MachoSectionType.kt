@file:JvmName("_MachoSectionType")

package space.cyrotix.executables.macho

/**
 * Keeps all 32 bits; a value with the top bit set becomes a negative Int.
 */
fun MachoSectionType(value: UInt): MachoSectionType = MachoSectionType(value.toInt())
