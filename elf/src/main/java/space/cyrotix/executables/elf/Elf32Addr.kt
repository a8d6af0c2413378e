/*
 * Wraps a 32-bit ELF address in a UInt that serializes as a bare number and orders unsigned.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 32-bit unsigned program address
 */
@JvmInline
@Serializable
value class Elf32Addr(val value: UInt) : Primitive, Comparable<Elf32Addr> {
    override fun compareTo(other: Elf32Addr): Int = value.compareTo(other.value)
}
