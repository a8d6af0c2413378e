/*
 * Wraps a 64-bit ELF address in a ULong; ULong.MAX_VALUE serializes as 18446744073709551615, not
 * -1.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 64-bit unsigned program address
 */
@JvmInline
@Serializable
value class Elf64Addr(val value: ULong) : Primitive, Comparable<Elf64Addr> {
    override fun compareTo(other: Elf64Addr): Int = value.compareTo(other.value)
}
