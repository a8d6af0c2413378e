/*
 * Wraps the one-byte binding field of an ELF symbol and converts it between the raw byte, a
 * display name and serialized text. toString gives either a named constant or a "0x" hex string,
 * and valueOf parses both forms back, so they round-trip. The companion holds one instance per
 * entry in Constants. Serializer writes toString output and reads it back through valueOf, and it
 * also accepts bare JSON numbers.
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
 * Symbol binding values for ELF symbol tables.
 *
 * The binding determines symbol visibility and linkage behavior.
 */
@JvmInline
@Serializable(with = ElfSymBinding.Serializer::class)
value class ElfSymBinding internal constructor(val value: Byte) : Comparable<ElfSymBinding> {

    /**
     * Compares as unsigned bytes, so UNKNOWN (-1, read as 255) sorts after STB_HIPROC (15), not
     * before STB_LOCAL.
     */
    override fun compareTo(other: ElfSymBinding): Int {
        return this.value.toUByte().compareTo(other.value.toUByte())
    }

    override fun toString(): String {
        // A byte with no named constant, such as 14 between STB_LOPROC and STB_HIPROC, prints as
        // "0x0e", which is the hex form that valueOf accepts.
        return when (value) {
            Constants.STB_LOCAL -> "STB_LOCAL"
            Constants.STB_GLOBAL -> "STB_GLOBAL"
            Constants.STB_WEAK -> "STB_WEAK"
            Constants.STB_LOPROC -> "STB_LOPROC"
            Constants.STB_HIPROC -> "STB_HIPROC"
            Constants.UNKNOWN -> "UNKNOWN"
            else -> {
                "0x${value.toUByte().toHexString()}"
            }
        }
    }

    companion object {
        val STB_LOCAL: ElfSymBinding = ElfSymBinding(Constants.STB_LOCAL)
        val STB_GLOBAL: ElfSymBinding = ElfSymBinding(Constants.STB_GLOBAL)
        val STB_WEAK: ElfSymBinding = ElfSymBinding(Constants.STB_WEAK)
        val STB_LOPROC: ElfSymBinding = ElfSymBinding(Constants.STB_LOPROC)
        val STB_HIPROC: ElfSymBinding = ElfSymBinding(Constants.STB_HIPROC)
        val UNKNOWN: ElfSymBinding = ElfSymBinding(Constants.UNKNOWN)

        fun valueOf(name: String): ElfSymBinding {
            return when (name) {
                "STB_GLOBAL" -> STB_GLOBAL
                "STB_HIPROC" -> STB_HIPROC
                "STB_LOPROC" -> STB_LOPROC
                "UNKNOWN" -> UNKNOWN
                "STB_LOCAL" -> STB_LOCAL
                "STB_WEAK" -> STB_WEAK
                else -> {
                    // Strips an optional "ElfSymBinding" prefix and one pair of parentheses, so
                    // both "0x0e" and "ElfSymBinding(0x0e)" reach the hex check.
                    val hex = name.removePrefix("ElfSymBinding").removeSurrounding("(", ")")
                    if (hex.startsWith("0x")) {
                        // toUByte(16) throws NumberFormatException for non-hex digits, for nothing
                        // after "0x", or for anything above ff.
                        ElfSymBinding(hex.removePrefix("0x").toUByte(16))
                    } else {
                        throw IllegalArgumentException("Invalid ElfSymBinding value: should be a known value or a hex number(with \"0x\" prefix)")
                    }
                }
            }
        }

        /**
         * Matches only the six names; hex text that valueOf would parse returns null here.
         */
        fun valueOfOrNull(name: String): ElfSymBinding? {
            when (name) {
                "STB_GLOBAL" -> return STB_GLOBAL
                "STB_HIPROC" -> return STB_HIPROC
                "STB_LOPROC" -> return STB_LOPROC
                "UNKNOWN" -> return UNKNOWN
                "STB_LOCAL" -> return STB_LOCAL
                "STB_WEAK" -> return STB_WEAK
                else -> return null
            }
        }
    }

    /**
     * Raw constant values for ELF symbol bindings.
     */
    object Constants {
        const val STB_LOCAL: Byte = 0
        const val STB_GLOBAL: Byte = 1
        const val STB_WEAK: Byte = 2
        const val STB_LOPROC: Byte = 13
        const val STB_HIPROC: Byte = 15
        /**
         * Read as unsigned this is 0xff, the largest possible binding byte.
         */
        const val UNKNOWN: Byte = -1
    }

    /**
     * Serializer for [ElfSymBinding].
     */
    object Serializer : KSerializer<ElfSymBinding> {
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        override fun serialize(encoder: Encoder, value: ElfSymBinding) {
            encoder.encodeString(value.toString())
        }

        override fun deserialize(decoder: Decoder): ElfSymBinding {
            try {
                // JSON input is read as a raw element so that a number can be told apart from a
                // string.
                if (decoder is JsonDecoder) {
                    val primitive = decoder.decodeJsonElement().jsonPrimitive
                    if (!primitive.isString) {
                        val long = primitive.longOrNull
                        if (long != null) {
                            // toUByte keeps only the low 8 bits, so 258 yields the same binding as
                            // 2.
                            return ElfSymBinding(long.toUByte())
                        }
                    }
                    // Strings and non-integer primitives such as 1.5 or true go through valueOf,
                    // which rejects anything that is not a name or "0x" hex.
                    return valueOf(primitive.content)
                } else {
                    return valueOf(decoder.decodeString())
                }
            } catch (e: Exception) {
                // Parse failures are rethrown as SerializationException with the cause attached;
                // any other exception passes through unchanged.
                when (e) {
                    is IllegalArgumentException, is NumberFormatException -> {
                        throw SerializationException("Invalid ElfSymBinding value: ${e.message}", e)
                    }

                    else -> throw e
                }
            }
        }
    }
}
