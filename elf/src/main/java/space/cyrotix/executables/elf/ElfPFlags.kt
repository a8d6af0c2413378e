package space.cyrotix.executables.elf

import kotlin.jvm.JvmInline

/**
 * Segment flags: p_flags
 */
@JvmInline
public value class ElfPFlags(public val value: Int)
