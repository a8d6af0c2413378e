/*
 * Builds an ElfData from a UByte, keeping its bits as a Byte.
 */
package space.cyrotix.executables.elf

@Suppress("FunctionName")
public inline fun ElfData(value: UByte): ElfData = ElfData(value.toByte())
