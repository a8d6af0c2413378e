/*
 * Wraps a 32-bit ELF file offset in a UInt, serialized as a bare number and ordered unsigned.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 32-bit unsigned file offset
 */
@JvmInline
@Serializable
value class Elf32Off(val value: UInt) : Primitive, Comparable<Elf32Off> {
    override fun compareTo(other: Elf32Off): Int = value.compareTo(other.value)
}
