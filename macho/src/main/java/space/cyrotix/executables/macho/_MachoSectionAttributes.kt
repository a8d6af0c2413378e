@file:JvmName("_MachoSectionAttributes")

package space.cyrotix.executables.macho

/**
 * Keeps all 32 bits; a value with the top bit set becomes a negative Int.
 */
fun MachoSectionAttributes(value: UInt): MachoSectionAttributes = MachoSectionAttributes(value.toInt())
