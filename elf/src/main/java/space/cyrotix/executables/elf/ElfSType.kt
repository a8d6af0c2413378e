package space.cyrotix.executables.elf

import kotlin.jvm.JvmInline

/**
 * Section type: sh_type
 */
@JvmInline
public value class ElfSType(public val value: Int)
