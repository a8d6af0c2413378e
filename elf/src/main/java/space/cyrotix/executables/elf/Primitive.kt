/*
 * Gives each listed subtype one set of integer conversions: castToULong widens the wrapped value
 * to ULong, and every other cast is derived from that result.
 */
package space.cyrotix.executables.elf

internal sealed interface Primitive {
    /**
     * Narrowing keeps only the low bits, so 0x1_0102 gives 0x02 as a UByte; the signed casts
     * reinterpret those same bits.
     */
    fun castToUByte(): UByte = castToULong().toUByte()
    fun castToUShort(): UShort = castToULong().toUShort()
    fun castToUInt(): UInt = castToULong().toUInt()
    fun castToULong(): ULong = when (this) {
        is Elf32Half -> value.toULong()
        is Elf32Word -> value.toULong()
        is Elf32Sword -> value.toULong()
        is Elf32Addr -> value.toULong()
        is Elf32Off -> value.toULong()
        is Elf64Half -> value.toULong()
        is Elf64Word -> value.toULong()
        is Elf64Sxword -> value.toULong()
        is Elf64Xword -> value
        is Elf64Addr -> value
        is Elf64Off -> value
    }
    fun castToByte(): Byte = castToULong().toByte()
    fun castToShort(): Short = castToULong().toShort()
    fun castToInt(): Int = castToULong().toInt()
    fun castToLong(): Long = castToULong().toLong()
}
