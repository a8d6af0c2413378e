/*
 * Wraps the one-byte ELF class field so that known values print and parse by name and any other
 * byte round-trips as "0x" hex text. The Serializer shares that text form with the companion:
 * serialize writes toString, and deserialize feeds text back through valueOf, also taking bare
 * numbers when the input is JSON.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.serialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.text.HexFormat
import kotlin.text.toHexString

@Suppress("SpellCheckingInspection", "MemberVisibilityCanBePrivate", "unused")
@JvmInline
@Serializable(ElfClass.Serializer::class)
value class ElfClass(val value: Byte) : Comparable<ElfClass> {
    /**
     * Raw codes are kept as compile-time constants so that toString can branch on them in a when.
     */
    object Constants {
        const val ELFCLASSNONE: Byte = 0
        const val ELFCLASS32: Byte = 1
        const val ELFCLASS64: Byte = 2
    }

    companion object {
        val ELFCLASSNONE = ElfClass(Constants.ELFCLASSNONE)
        val ELFCLASS32 = ElfClass(Constants.ELFCLASS32)
        val ELFCLASS64 = ElfClass(Constants.ELFCLASS64)

        /**
         * Any text other than the three names may carry an "ElfClass(...)" wrapper but must be
         * "0x" hex that fits an unsigned byte, so "ElfClass(0x7)" gives 7 while "7" or "0x100"
         * throws.
         */
        fun valueOf(name: String): ElfClass {
            return when (name) {
                "ELFCLASSNONE" -> ELFCLASSNONE
                "ELFCLASS32" -> ELFCLASS32
                "ELFCLASS64" -> ELFCLASS64
                else -> {
                    val hex = name.removePrefix("ElfClass").removeSurrounding("(", ")")
                    require(hex.startsWith("0x")) { "Invalid ElfClass value: should be a known value or a hex number(with \"0x\" prefix)" }
                    ElfClass(hex.removePrefix("0x").toUByte(16))
                }
            }
        }

        /**
         * Only the three names are known here, so hex text such as "0x01" yields null instead of a
         * value.
         */
        fun valueOfOrNull(name: String): ElfClass? {
            return when (name) {
                "ELFCLASSNONE" -> ELFCLASSNONE
                "ELFCLASS32" -> ELFCLASS32
                "ELFCLASS64" -> ELFCLASS64
                else -> null
            }
        }
    }

    object Serializer : KSerializer<ElfClass> {
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        /**
         * A JSON number is cut to its low byte, so 258 becomes ELFCLASS64 and -1 becomes 0xff;
         * other primitives such as true go to valueOf and fail its "0x" check. Only parse errors
         * are rewrapped as SerializationException.
         */
        override fun deserialize(decoder: Decoder): ElfClass {
            return runCatching {
                if (decoder is JsonDecoder) {
                    val element = decoder.decodeJsonElement().jsonPrimitive
                    if (element.isString) return@runCatching ElfClass.valueOf(element.content)
                    return@runCatching (element.longOrNull?.toUByte())?.let { ElfClass(it) } ?: ElfClass.valueOf(element.content)
                } else return@runCatching ElfClass.valueOf(decoder.decodeString())
            }.getOrElse {
                throw when (it) {
                    is IllegalArgumentException, is NumberFormatException -> SerializationException("Invalid ElfClass value: ${it.message}", it)
                    else -> throw it
                }
            }
        }

        override fun serialize(encoder: Encoder, value: ElfClass) {
            encoder.encodeString(value.toString())
        }
    }

    /**
     * Compares as unsigned, so 0xff sorts after ELFCLASS64 instead of before ELFCLASSNONE.
     */
    override fun compareTo(other: ElfClass): Int {
        return value.toUByte().compareTo(other.value.toUByte())
    }

    /**
     * An unknown byte prints as two lowercase hex digits, e.g. 5 gives "0x05", which valueOf reads
     * back.
     */
    override fun toString(): String {
        return when (value) {
            Constants.ELFCLASSNONE -> "ELFCLASSNONE"
            Constants.ELFCLASS32 -> "ELFCLASS32"
            Constants.ELFCLASS64 -> "ELFCLASS64"
            else -> "0x${value.toUByte().toHexString(HexFormat.Default)}"
        }
    }
}
