/*
 * Wraps the one-byte ELF data-encoding field so that known values are written by name and any
 * other byte is written as "0x" hex text. Parsing in the companion and the Serializer mirror that:
 * serialize emits toString, and deserialize sends text to valueOf, with JSON numbers also accepted
 * as raw bytes.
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
@Serializable(ElfData.Serializer::class)
value class ElfData(val value: Byte) : Comparable<ElfData> {
    /**
     * Kept as const bytes so the when branches in toString can match on them.
     */
    object Constants {
        const val ELFDATANONE: Byte = 0
        const val ELFDATA2LSB: Byte = 1
        const val ELFDATA2MSB: Byte = 2
    }

    companion object {
        val ELFDATANONE = ElfData(Constants.ELFDATANONE)
        val ELFDATA2LSB = ElfData(Constants.ELFDATA2LSB)
        val ELFDATA2MSB = ElfData(Constants.ELFDATA2MSB)

        /**
         * Names resolve to the shared instances; other text, with or without an "ElfData(...)"
         * wrapper, needs a "0x" prefix and hex up to ff, so "0x2" gives ELFDATA2MSB's byte and
         * "0x1ff" throws.
         */
        fun valueOf(name: String): ElfData {
            return when (name) {
                "ELFDATANONE" -> ELFDATANONE
                "ELFDATA2LSB" -> ELFDATA2LSB
                "ELFDATA2MSB" -> ELFDATA2MSB
                else -> {
                    val hex = name.removePrefix("ElfData").removeSurrounding("(", ")")
                    require(hex.startsWith("0x")) { "Invalid ElfData value: should be a known value or a hex number(with \"0x\" prefix)" }
                    ElfData(hex.removePrefix("0x").toUByte(16))
                }
            }
        }

        /**
         * Hex forms are not accepted here, so anything but the three names returns null.
         */
        fun valueOfOrNull(name: String): ElfData? {
            return when (name) {
                "ELFDATANONE" -> ELFDATANONE
                "ELFDATA2LSB" -> ELFDATA2LSB
                "ELFDATA2MSB" -> ELFDATA2MSB
                else -> null
            }
        }
    }

    object Serializer : KSerializer<ElfData> {
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        /**
         * A JSON number keeps only its low byte, e.g. 257 becomes ELFDATA2LSB; non-numeric
         * primitives fall back to valueOf. Argument and number-format errors become
         * SerializationException, and others propagate unchanged.
         */
        override fun deserialize(decoder: Decoder): ElfData {
            return runCatching {
                if (decoder is JsonDecoder) {
                    val element = decoder.decodeJsonElement().jsonPrimitive
                    if (element.isString) return@runCatching ElfData.valueOf(element.content)
                    return@runCatching (element.longOrNull?.toUByte())?.let { ElfData(it) } ?: ElfData.valueOf(element.content)
                } else return@runCatching ElfData.valueOf(decoder.decodeString())
            }.getOrElse {
                throw when (it) {
                    is IllegalArgumentException, is NumberFormatException -> SerializationException("Invalid ElfData value: ${it.message}", it)
                    else -> throw it
                }
            }
        }

        override fun serialize(encoder: Encoder, value: ElfData) {
            encoder.encodeString(value.toString())
        }
    }

    /**
     * Unsigned ordering puts bytes 0x80 to 0xff above the named values.
     */
    override fun compareTo(other: ElfData): Int {
        return value.toUByte().compareTo(other.value.toUByte())
    }

    /**
     * Unnamed bytes print as "0x" plus two hex digits, matching what valueOf parses.
     */
    override fun toString(): String {
        return when (value) {
            Constants.ELFDATANONE -> "ELFDATANONE"
            Constants.ELFDATA2LSB -> "ELFDATA2LSB"
            Constants.ELFDATA2MSB -> "ELFDATA2MSB"
            else -> "0x${value.toUByte().toHexString(HexFormat.Default)}"
        }
    }
}
