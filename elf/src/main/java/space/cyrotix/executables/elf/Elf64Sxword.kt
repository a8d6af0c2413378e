/*
 * Wraps a signed 64-bit Long as an inline, serializable ELF primitive whose instances order like
 * the Long.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 64-bit signed value
 */
@JvmInline
@Serializable
value class Elf64Sxword(val value: Long) : Primitive,
    Comparable<Elf64Sxword> {
    override fun compareTo(other: Elf64Sxword): Int {
        // Signed comparison, so Elf64Sxword(-1) sorts before Elf64Sxword(0).
        return value.compareTo(other.value)
    }

}
