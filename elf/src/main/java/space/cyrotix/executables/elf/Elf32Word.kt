/*
 * Wraps a 32-bit ELF word in a UInt; compareTo orders it unsigned, so 0xffffffff sorts above 1.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 32-bit unsigned value
 */
@JvmInline
@Serializable
value class Elf32Word(val value: UInt) : Primitive, Comparable<Elf32Word> {
    override fun compareTo(other: Elf32Word): Int = value.compareTo(other.value)
}
