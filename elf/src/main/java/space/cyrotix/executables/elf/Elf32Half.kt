/*
 * Wraps a 16-bit ELF field in a UShort; compareTo orders it unsigned, so 0xffff sorts above 1.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 16-bit unsigned value
 */
@JvmInline
@Serializable
value class Elf32Half(val value: UShort) : Primitive, Comparable<Elf32Half> {
    override fun compareTo(other: Elf32Half): Int = value.compareTo(other.value)
}
