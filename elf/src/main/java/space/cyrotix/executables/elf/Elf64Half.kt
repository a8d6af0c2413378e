/*
 * Wraps an unsigned 16-bit value in a serializable inline type, ordered by comparing the unsigned
 * numbers themselves.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class Elf64Half(val value: UShort) : Primitive, Comparable<Elf64Half> {
    override fun compareTo(other: Elf64Half): Int = value.compareTo(other.value)
}
