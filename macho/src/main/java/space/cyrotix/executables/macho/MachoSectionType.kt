/*
 * Models a Mach-O section type as a wrapped integer and converts it between names, hex text and
 * numbers. toString and valueOf form a pair: the nine known values map to and from fixed names,
 * and any other value is written and read as "0x"-prefixed hex, so the text written for any value
 * can be read back. Serializer builds on that pair. It writes the toString text, and when reading
 * JSON it also accepts plain numbers. Parse failures are reported as SerializationException.
 */
package space.cyrotix.executables.macho

import kotlin.text.HexFormat
import kotlin.text.toHexString
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Mach-O section type.
 *
 * Known values have fixed names; any other value is represented as a hex literal
 * with a `0x` prefix.
 */
@JvmInline
@Serializable(MachoSectionType.Serializer::class)
value class MachoSectionType(val value: Int) : Comparable<MachoSectionType> {
    // Ordering treats the raw value as unsigned.
    override fun compareTo(other: MachoSectionType): Int = this.value.toUInt().compareTo(other.value.toUInt())

    /**
     * Known values give their constant name. Any other value is printed unsigned with
     * HexFormat.Default, which pads to eight lowercase digits, so 0x1A becomes "0x0000001a".
     * valueOf parses that form back.
     */
    override fun toString(): String {
        return when (value) {
            Constants.S_REGULAR -> "S_REGULAR"
            Constants.S_ZEROFILL -> "S_ZEROFILL"
            Constants.S_CSTRING_LITERALS -> "S_CSTRING_LITERALS"
            Constants.S_4BYTE_LITERALS -> "S_4BYTE_LITERALS"
            Constants.S_8BYTE_LITERALS -> "S_8BYTE_LITERALS"
            Constants.S_LITERAL_POINTERS -> "S_LITERAL_POINTERS"
            Constants.S_NON_LAZY_SYMBOL_POINTERS -> "S_NON_LAZY_SYMBOL_POINTERS"
            Constants.S_LAZY_SYMBOL_POINTERS -> "S_LAZY_SYMBOL_POINTERS"
            Constants.S_SYMBOL_STUBS -> "S_SYMBOL_STUBS"
            else -> "0x" + value.toUInt().toHexString(HexFormat.Default)
        }
    }

    /**
     * Canonical numeric constants.
     */
    object Constants {
        /**
         * The raw numbers that toString matches on and that the companion instances wrap.
         */
        const val S_REGULAR: Int = 0x0
        const val S_ZEROFILL: Int = 0x1
        const val S_CSTRING_LITERALS: Int = 0x2
        const val S_4BYTE_LITERALS: Int = 0x3
        const val S_8BYTE_LITERALS: Int = 0x4
        const val S_LITERAL_POINTERS: Int = 0x5
        const val S_NON_LAZY_SYMBOL_POINTERS: Int = 0x6
        const val S_LAZY_SYMBOL_POINTERS: Int = 0x7
        const val S_SYMBOL_STUBS: Int = 0x8
    }

    /**
     * Holds one shared instance for each known constant, plus name-based lookups.
     */
    companion object {
        public val S_REGULAR: MachoSectionType = MachoSectionType(Constants.S_REGULAR)
        public val S_ZEROFILL: MachoSectionType = MachoSectionType(Constants.S_ZEROFILL)
        public val S_CSTRING_LITERALS: MachoSectionType = MachoSectionType(Constants.S_CSTRING_LITERALS)
        public val S_4BYTE_LITERALS: MachoSectionType = MachoSectionType(Constants.S_4BYTE_LITERALS)
        public val S_8BYTE_LITERALS: MachoSectionType = MachoSectionType(Constants.S_8BYTE_LITERALS)
        public val S_LITERAL_POINTERS: MachoSectionType = MachoSectionType(Constants.S_LITERAL_POINTERS)
        public val S_NON_LAZY_SYMBOL_POINTERS: MachoSectionType = MachoSectionType(Constants.S_NON_LAZY_SYMBOL_POINTERS)
        public val S_LAZY_SYMBOL_POINTERS: MachoSectionType = MachoSectionType(Constants.S_LAZY_SYMBOL_POINTERS)
        public val S_SYMBOL_STUBS: MachoSectionType = MachoSectionType(Constants.S_SYMBOL_STUBS)

        /**
         * Throws IllegalArgumentException for unknown names without "0x", and
         * NumberFormatException for bad hex digits. The deserializer relies on both of these
         * exceptions.
         */
        public fun valueOf(name: String): MachoSectionType {
            return when (name) {
                "S_REGULAR" -> S_REGULAR
                "S_ZEROFILL" -> S_ZEROFILL
                "S_CSTRING_LITERALS" -> S_CSTRING_LITERALS
                "S_4BYTE_LITERALS" -> S_4BYTE_LITERALS
                "S_8BYTE_LITERALS" -> S_8BYTE_LITERALS
                "S_LITERAL_POINTERS" -> S_LITERAL_POINTERS
                "S_NON_LAZY_SYMBOL_POINTERS" -> S_NON_LAZY_SYMBOL_POINTERS
                "S_LAZY_SYMBOL_POINTERS" -> S_LAZY_SYMBOL_POINTERS
                "S_SYMBOL_STUBS" -> S_SYMBOL_STUBS
                else -> {
                    // Also accepts text wrapped as "MachoSectionType(0x10)", which reduces to
                    // "0x10". The parentheses are removed only when both are present.
                    val hex = name.removePrefix("MachoSectionType").removeSurrounding("(", ")")
                    // Only prefixed hex is accepted here, so "16" throws while "0x10" parses as
                    // 16.
                    if (hex.startsWith("0x")) {
                        MachoSectionType(hex.removePrefix("0x").toUInt(16))
                    } else {
                        throw IllegalArgumentException("Invalid MachoSectionType value: should be a known value or a hex number(with \"0x\" prefix)")
                    }
                }
            }
        }

        /**
         * Matches only the nine names and returns null for everything else, including hex text
         * that valueOf would accept.
         */
        public fun valueOfOrNull(name: String): MachoSectionType? {
            return when (name) {
                "S_REGULAR" -> S_REGULAR
                "S_ZEROFILL" -> S_ZEROFILL
                "S_CSTRING_LITERALS" -> S_CSTRING_LITERALS
                "S_4BYTE_LITERALS" -> S_4BYTE_LITERALS
                "S_8BYTE_LITERALS" -> S_8BYTE_LITERALS
                "S_LITERAL_POINTERS" -> S_LITERAL_POINTERS
                "S_NON_LAZY_SYMBOL_POINTERS" -> S_NON_LAZY_SYMBOL_POINTERS
                "S_LAZY_SYMBOL_POINTERS" -> S_LAZY_SYMBOL_POINTERS
                "S_SYMBOL_STUBS" -> S_SYMBOL_STUBS
                else -> null
            }
        }
    }

    object Serializer : KSerializer<MachoSectionType> {
        /**
         * Uses the String descriptor, so formats and schemas see this type as a string primitive.
         */
        override val descriptor: SerialDescriptor
            get() = String.serializer().descriptor

        override fun deserialize(decoder: Decoder): MachoSectionType {
            try {
                // Only JSON input can carry a bare number. Other formats always go through the
                // string path.
                return if (decoder is JsonDecoder) {
                    // Calling jsonPrimitive on an array or object throws IllegalArgumentException,
                    // which the catch below turns into SerializationException.
                    val primitive = decoder.decodeJsonElement().jsonPrimitive
                    if (!primitive.isString) {
                        // A JSON number such as 9 is wrapped directly, without a name lookup.
                        val number = primitive.longOrNull
                        if (number != null) {
                            MachoSectionType(number.toUInt())
                        } else {
                            // Non-string primitives that are not numbers, such as true or null,
                            // reach valueOf as their literal text and are rejected there.
                            valueOf(primitive.content)
                        }
                    } else {
                        valueOf(primitive.content)
                    }
                } else {
                    // Non-JSON decoders take the name-or-hex path only.
                    valueOf(decoder.decodeString())
                }
            } catch (e: Exception) {
                // Parse errors are rethrown as SerializationException, with the message and cause
                // kept. Any other exception propagates unchanged.
                if (e is IllegalArgumentException || e is NumberFormatException) {
                    throw SerializationException("Invalid MachoSectionType value: ${e.message}", e)
                } else {
                    throw e
                }
            }
        }

        override fun serialize(encoder: Encoder, value: MachoSectionType) {
            // Always encodes the value as a string, even when JSON input supplied a number.
            encoder.encodeString(value.toString())
        }
    }
}
