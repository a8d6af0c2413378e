/*
 * Wraps an unsigned 64-bit value in a serializable inline type; unsigned comparison keeps values
 * above Long.MAX_VALUE ordered correctly.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

@JvmInline
@Serializable
value class Elf64Off(val value: ULong) : Primitive, Comparable<Elf64Off> {
    override fun compareTo(other: Elf64Off): Int = value.compareTo(other.value)
}
