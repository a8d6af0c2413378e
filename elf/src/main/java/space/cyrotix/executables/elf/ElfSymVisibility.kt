/*
 * Wraps a one-byte ELF symbol visibility so that it sorts as unsigned, prints as a known name or
 * as hex, and parses back from either form. The five named companion values are built from
 * Constants. toString, valueOf and valueOfOrNull each list those same five names, so adding a
 * value means touching all three. The Serializer writes toString's text and reads it back through
 * valueOf, and it also accepts JSON numbers.
 */
package space.cyrotix.executables.elf

import kotlin.jvm.JvmInline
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

/**
 * Symbol visibility enum for ELF.
 *
 * @property value The raw value of the symbol visibility.
 */
@JvmInline
@Serializable(with = ElfSymVisibility.Serializer::class)
public value class ElfSymVisibility(public val value: Byte): Comparable<ElfSymVisibility> {

    /**
     * Compares as unsigned bytes, so UNKNOWN (-1, which is 0xFF unsigned) sorts after
     * STV_PROTECTED (3) instead of before STV_DEFAULT.
     */
    override fun compareTo(other: ElfSymVisibility): Int {
        return value.toUByte().compareTo(other.value.toUByte())
    }

    /**
     * Any byte without a name prints as 0x plus its unsigned hex digits; for example 16 gives
     * "0x10", which valueOf accepts back.
     */
    override fun toString(): String = when (value) {
        STV_DEFAULT.value -> "STV_DEFAULT"
        STV_INTERNAL.value -> "STV_INTERNAL"
        STV_HIDDEN.value -> "STV_HIDDEN"
        STV_PROTECTED.value -> "STV_PROTECTED"
        UNKNOWN.value -> "UNKNOWN"
        else -> "0x${value.toUByte().toHexString()}"
    }

    public companion object {
        public val STV_DEFAULT: ElfSymVisibility = ElfSymVisibility(Constants.STV_DEFAULT)
        public val STV_INTERNAL: ElfSymVisibility = ElfSymVisibility(Constants.STV_INTERNAL)
        public val STV_HIDDEN: ElfSymVisibility = ElfSymVisibility(Constants.STV_HIDDEN)
        public val STV_PROTECTED: ElfSymVisibility = ElfSymVisibility(Constants.STV_PROTECTED)
        public val UNKNOWN: ElfSymVisibility = ElfSymVisibility(Constants.UNKNOWN)

        /**
         * Converts a string to the corresponding `ElfSymVisibility` instance.
         *
         * @param name The name of the symbol visibility.
         * @return The corresponding `ElfSymVisibility` instance.
         * @throws IllegalArgumentException if the name is invalid.
         */
        public fun valueOf(name: String): ElfSymVisibility {
            // Names are matched exactly and case-sensitively against toString, so "stv_default"
            // falls through to the hex branch and fails the require.
            return when (name) {
                STV_DEFAULT.toString() -> STV_DEFAULT
                STV_INTERNAL.toString() -> STV_INTERNAL
                STV_HIDDEN.toString() -> STV_HIDDEN
                STV_PROTECTED.toString() -> STV_PROTECTED
                UNKNOWN.toString() -> UNKNOWN
                else -> {
                    // Accepts both "0x10" and the wrapped form "ElfSymVisibility(0x10)"; the
                    // parentheses are removed only when both are present.
                    val nameTrimmed = name.removePrefix(ElfSymVisibility::class.simpleName!!).removeSurrounding("(", ")")
                    require(nameTrimmed.startsWith("0x")) { "Invalid ${ElfSymVisibility::class.simpleName} value: should be a known value or a hex number(with \"0x\" prefix)" }
                    // toUByte(16) throws NumberFormatException for non-hex digits or for values
                    // above 0xff such as "0x100"; "0xff" gives the same value as UNKNOWN.
                    ElfSymVisibility(nameTrimmed.removePrefix("0x").toUByte(16))
                }
            }
        }

        /**
         * Converts a string to the corresponding `ElfSymVisibility` instance.
         *
         * @param name The name of the symbol visibility.
         * @return The corresponding `ElfSymVisibility` instance, or `null` if the value is invalid.
         */
        public fun valueOfOrNull(name: String): ElfSymVisibility? {
            // Only the five named strings match here; hex forms such as "0x10" give null, even
            // though valueOf accepts them.
            return when (name) {
                STV_DEFAULT.toString() -> STV_DEFAULT
                STV_INTERNAL.toString() -> STV_INTERNAL
                STV_HIDDEN.toString() -> STV_HIDDEN
                STV_PROTECTED.toString() -> STV_PROTECTED
                UNKNOWN.toString() -> UNKNOWN
                else -> null
            }
        }
    }

    /**
     * Serializer for `ElfSymVisibility`.
     */
    internal object Serializer : KSerializer<ElfSymVisibility> {
        /**
         * Described as a String to match serialize, which always writes toString's text.
         */
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        override fun deserialize(decoder: Decoder): ElfSymVisibility {
            try {
                return if (decoder is JsonDecoder) {
                    val element = decoder.decodeJsonElement().jsonPrimitive
                    // A JSON string goes through valueOf, and a JSON number is cut to its low
                    // byte, so 258 becomes 2, which is STV_HIDDEN. A non-numeric literal such as
                    // true falls back to valueOf and fails there.
                    if (element.isString) valueOf(element.content)
                    else ElfSymVisibility((element.longOrNull ?: valueOf(element.content).value.toLong()).toByte())
                } else {
                    valueOf(decoder.decodeString())
                }
            } catch (e: Exception) {
                // Parsing failures from valueOf and toUByte are rethrown as SerializationException
                // with the original as cause; any other exception passes through unchanged.
                if (e is IllegalArgumentException || e is NumberFormatException) {
                    throw SerializationException("Invalid ${ElfSymVisibility::class.simpleName} value: ${e.message}", e)
                } else {
                    throw e
                }

            }
        }

        override fun serialize(encoder: Encoder, value: ElfSymVisibility) {
            encoder.encodeString(value.toString())
        }
    }

    /**
     * The raw values, as compile-time constants; the companion values are built from them.
     */
    internal object Constants {
        public const val STV_DEFAULT: Byte = 0
        public const val STV_INTERNAL: Byte = 1
        public const val STV_HIDDEN: Byte = 2
        public const val STV_PROTECTED: Byte = 3
        public const val UNKNOWN: Byte = -1
    }
}
