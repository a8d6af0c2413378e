package space.cyrotix.executables.elf

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * A 32-bit signed value; castToULong widens it sign-extended, so -1 gives 0xFFFFFFFFFFFFFFFF.
 */
@JvmInline
@Serializable
value class Elf32Sword(val value: Int) : Primitive, Comparable<Elf32Sword> {
    /**
     * Signed order, unlike the unsigned wrappers: -1 sorts below 0.
     */
    override fun compareTo(other: Elf32Sword): Int = value.compareTo(other.value)
}
