@file:JvmName("_MachoFlags")

package space.cyrotix.executables.macho

/**
 * Keeps all 32 bits; a value with the top bit set becomes a negative Int.
 */
fun MachoFlags(value: UInt): MachoFlags = MachoFlags(value.toInt())
