/*
 * Wraps a 32-bit UInt as an inline, serializable ELF primitive with unsigned ordering.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 32-bit unsigned value
 */
@JvmInline
@Serializable
value class Elf64Word(val value: UInt) : Primitive, Comparable<Elf64Word> {
    override fun compareTo(other: Elf64Word): Int {
        // UInt comparison keeps UInt.MAX_VALUE above 1u, where a signed Int would rank it below.
        return value.compareTo(other.value)
    }
}
