/*
 * Wraps a 64-bit ULong as an inline, serializable ELF primitive with unsigned ordering.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 64-bit unsigned value
 */
@JvmInline
@Serializable
value class Elf64Xword(val value: ULong) : Primitive, Comparable<Elf64Xword> {
    override fun compareTo(other: Elf64Xword): Int {
        // ULong comparison ranks ULong.MAX_VALUE above every other value rather than treating it
        // as negative.
        return value.compareTo(other.value)
    }
}
