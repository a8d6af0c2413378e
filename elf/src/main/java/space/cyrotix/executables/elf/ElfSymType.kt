/*
 * Wraps the one-byte type field of an ELF symbol, which says whether the symbol names an object, a
 * function, a section, a file and so on. It converts that field between the raw byte, a display
 * name and serialized text. toString and valueOf form a round-trip pair over the named constants
 * plus a "0x" hex fallback. The companion instances mirror Constants one to one. Serializer
 * encodes through toString and decodes through valueOf or, for JSON numbers, straight from the
 * numeric value.
 */
package space.cyrotix.executables.elf

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.serialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlin.text.toHexString

/**
 * Symbol types for ELF symbol table entries.
 *
 * The type describes what a symbol refers to (function, variable, etc.).
 */
@JvmInline
@Serializable(with = ElfSymType.Serializer::class)
value class ElfSymType internal constructor(val value: Byte) : Comparable<ElfSymType> {

    /**
     * Unsigned comparison puts UNKNOWN (255 unsigned) after STT_HIPROC (15) and keeps every type
     * value in the 0..255 order.
     */
    override fun compareTo(other: ElfSymType): Int {
        return this.value.toUByte().compareTo(other.value.toUByte())
    }

    override fun toString(): String {
        // Unnamed bytes fall to the hex branch: 7, which sits between STT_TLS and STT_LOPROC,
        // prints as "0x07".
        return when (value) {
            Constants.STT_NOTYPE -> "STT_NOTYPE"
            Constants.STT_OBJECT -> "STT_OBJECT"
            Constants.STT_FUNC -> "STT_FUNC"
            Constants.STT_SECTION -> "STT_SECTION"
            Constants.STT_FILE -> "STT_FILE"
            Constants.STT_COMMON -> "STT_COMMON"
            Constants.STT_TLS -> "STT_TLS"
            Constants.STT_LOPROC -> "STT_LOPROC"
            Constants.STT_HIPROC -> "STT_HIPROC"
            Constants.UNKNOWN -> "UNKNOWN"
            else -> {
                "0x${value.toUByte().toHexString()}"
            }
        }
    }

    /**
     * Kotlin value-class equality compares the wrapped byte, so any ElfSymType holding 2 equals
     * STT_FUNC.
     */
    companion object {
        val STT_NOTYPE: ElfSymType = ElfSymType(Constants.STT_NOTYPE)
        val STT_OBJECT: ElfSymType = ElfSymType(Constants.STT_OBJECT)
        val STT_FUNC: ElfSymType = ElfSymType(Constants.STT_FUNC)
        val STT_SECTION: ElfSymType = ElfSymType(Constants.STT_SECTION)
        val STT_FILE: ElfSymType = ElfSymType(Constants.STT_FILE)
        val STT_COMMON: ElfSymType = ElfSymType(Constants.STT_COMMON)
        val STT_TLS: ElfSymType = ElfSymType(Constants.STT_TLS)
        val STT_LOPROC: ElfSymType = ElfSymType(Constants.STT_LOPROC)
        val STT_HIPROC: ElfSymType = ElfSymType(Constants.STT_HIPROC)
        val UNKNOWN: ElfSymType = ElfSymType(Constants.UNKNOWN)


        /**
         * Name matching is exact and case-sensitive: "stt_func" misses every branch, lacks the
         * "0x" prefix and throws.
         */
        fun valueOf(name: String): ElfSymType {
            return when (name) {
                "STT_FILE" -> STT_FILE
                "STT_FUNC" -> STT_FUNC
                "STT_TLS" -> STT_TLS
                "STT_COMMON" -> STT_COMMON
                "STT_HIPROC" -> STT_HIPROC
                "STT_LOPROC" -> STT_LOPROC
                "UNKNOWN" -> UNKNOWN
                "STT_NOTYPE" -> STT_NOTYPE
                "STT_OBJECT" -> STT_OBJECT
                "STT_SECTION" -> STT_SECTION
                else -> {
                    // Accepts both "0x07" and the wrapped "ElfSymType(0x07)" by removing the
                    // prefix and surrounding parentheses before the hex test.
                    val hex = name.removePrefix("ElfSymType").removeSurrounding("(", ")")
                    if (hex.startsWith("0x")) {
                        // Hex parsing fails with NumberFormatException on bad digits, an empty
                        // value or anything above ff.
                        ElfSymType(hex.removePrefix("0x").toUByte(16))
                    } else {
                        throw IllegalArgumentException("Invalid ElfSymType value: should be a known value or a hex number(with \"0x\" prefix)")
                    }
                }
            }
        }

        /**
         * Returns null for hex forms as well as unknown names, so it covers a narrower set of
         * inputs than valueOf.
         */
        fun valueOfOrNull(name: String): ElfSymType? {
            when (name) {
                "STT_FILE" -> return STT_FILE
                "STT_FUNC" -> return STT_FUNC
                "STT_TLS" -> return STT_TLS
                "STT_COMMON" -> return STT_COMMON
                "STT_HIPROC" -> return STT_HIPROC
                "STT_LOPROC" -> return STT_LOPROC
                "UNKNOWN" -> return UNKNOWN
                "STT_NOTYPE" -> return STT_NOTYPE
                "STT_OBJECT" -> return STT_OBJECT
                "STT_SECTION" -> return STT_SECTION
                else -> return null
            }
        }
    }

    /**
     * Raw constant values for ELF symbol types.
     */
    object Constants {
        const val STT_NOTYPE: Byte = 0
        const val STT_OBJECT: Byte = 1
        const val STT_FUNC: Byte = 2
        const val STT_SECTION: Byte = 3
        const val STT_FILE: Byte = 4
        const val STT_COMMON: Byte = 5
        const val STT_TLS: Byte = 6
        const val STT_LOPROC: Byte = 13
        const val STT_HIPROC: Byte = 15
        /**
         * Unsigned this is 0xff, so it compares greater than every other constant.
         */
        const val UNKNOWN: Byte = -1
    }

    /**
     * Serializer for [ElfSymType].
     */
    object Serializer : KSerializer<ElfSymType> {
        /**
         * The descriptor declares a string, which matches what serialize writes.
         */
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        override fun serialize(encoder: Encoder, value: ElfSymType) {
            encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): ElfSymType {
            try {
                // Non-JSON decoders get only the string path; JSON decoders get to inspect the
                // element first.
                if (decoder is JsonDecoder) {
                    val primitive = decoder.decodeJsonElement().jsonPrimitive
                    return if (!primitive.isString) {
                        val long = primitive.longOrNull
                        if (long != null) {
                            // A JSON number is truncated to its low 8 bits, so 2 and 258 both give
                            // STT_FUNC.
                            ElfSymType(long.toUByte())
                        } else {
                            // Covers non-string primitives that are not whole numbers, such as 1.5
                            // or true; valueOf then rejects them because they lack the "0x"
                            // prefix.
                            valueOf(primitive.content)
                        }
                    } else {
                        valueOf(primitive.content)
                    }
                } else {
                    return valueOf(decoder.decodeString())
                }
            } catch (e: Exception) {
                // IllegalArgumentException and NumberFormatException from parsing become
                // SerializationException, keeping the original message and cause.
                when (e) {
                    is IllegalArgumentException, is NumberFormatException -> {
                        throw SerializationException("Invalid ElfSymType value: ${e.message}", e)
                    }

                    else -> throw e
                }
            }
        }
    }
}
