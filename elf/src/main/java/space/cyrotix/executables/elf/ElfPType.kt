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
import kotlin.text.toHexString

/**
 * Segment Type
 */
@JvmInline
@Serializable(ElfPType.Serializer::class)
public value class ElfPType(public val value: Int) : Comparable<ElfPType> {
    /**
     * Raw integer codes as compile-time constants, usable in `when` branches such as toString's;
     * the companion object wraps the same codes as ElfPType instances. Only the endpoints of the
     * PT_LOPROC..PT_HIPROC range are named, so codes between them print as hex.
     */
    public object Constants {
        public const val PT_NULL: Int = 0
        public const val PT_LOAD: Int = 1
        public const val PT_DYNAMIC: Int = 2
        public const val PT_INTERP: Int = 3
        public const val PT_NOTE: Int = 4
        public const val PT_SHLIB: Int = 5
        public const val PT_PHDR: Int = 6
        public const val PT_LOPROC: Int = 0x70000000
        public const val PT_HIPROC: Int = 0x7fffffff
        public const val PT_GNU_STACK: Int = 0x6474E551
    }

    // Values are ordered as unsigned numbers
    override fun compareTo(other: ElfPType): Int {
        // Going through toUInt keeps codes with the top bit set above the rest: 0x80000000 is
        // Int.MIN_VALUE and would sort before PT_NULL as a signed Int, but as unsigned it sorts
        // after PT_HIPROC.
        return value.toUInt().compareTo(other.value.toUInt())
    }

    /**
     * Named codes print as their constant name and any other code prints as "0x" plus unsigned
     * hex, e.g. -1 gives "0xffffffff"; serialize writes this form and valueOf reads it back.
     */
    override fun toString(): String {
        return when (value) {
            Constants.PT_NULL -> "PT_NULL"
            Constants.PT_LOAD -> "PT_LOAD"
            Constants.PT_DYNAMIC -> "PT_DYNAMIC"
            Constants.PT_INTERP -> "PT_INTERP"
            Constants.PT_NOTE -> "PT_NOTE"
            Constants.PT_SHLIB -> "PT_SHLIB"
            Constants.PT_PHDR -> "PT_PHDR"
            Constants.PT_LOPROC -> "PT_LOPROC"
            Constants.PT_HIPROC -> "PT_HIPROC"
            Constants.PT_GNU_STACK -> "PT_GNU_STACK"
            else -> "0x" + value.toUInt().toHexString()
        }
    }

    public object Serializer : KSerializer<ElfPType> {
        /**
         * A string descriptor matches serialize, which always writes the toString form.
         */
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        /**
         * JSON input may arrive as a bare number or as a string; any other format is read only as
         * a string and handed to valueOf.
         */
        override fun deserialize(decoder: Decoder): ElfPType {
            try {
                if (decoder is JsonDecoder) {
                    return decoder.decodeJsonElement().jsonPrimitive.run {
                        // A quoted JSON value is never read as a number, so "1" goes to valueOf
                        // and fails its hex check, while a bare 1 is taken as a numeric code.
                        val longValue = if (isString) null else longOrNull
                        if (longValue == null) {
                            valueOf(content)
                        } else {
                            ElfPType(longValue.toUInt())
                        }
                    }
                } else {
                    return valueOf(decoder.decodeString())
                }
            } catch (e: Exception) {
                // Parse failures from valueOf, namely the require check or the hex conversion, are
                // rethrown as SerializationException with the original as cause; any other
                // exception propagates unchanged.
                if (e is IllegalArgumentException || e is NumberFormatException) {
                    throw SerializationException("Invalid ElfPType value: ${e.message}", e)
                }
                throw e
            }
        }

        override fun serialize(encoder: Encoder, value: ElfPType) {
            encoder.encodeString(value.toString())
        }

    }

    public companion object {
        public val PT_NULL: ElfPType = ElfPType(Constants.PT_NULL)
        public val PT_LOAD: ElfPType = ElfPType(Constants.PT_LOAD)
        public val PT_DYNAMIC: ElfPType = ElfPType(Constants.PT_DYNAMIC)
        public val PT_INTERP: ElfPType = ElfPType(Constants.PT_INTERP)
        public val PT_NOTE: ElfPType = ElfPType(Constants.PT_NOTE)
        public val PT_SHLIB: ElfPType = ElfPType(Constants.PT_SHLIB)
        public val PT_PHDR: ElfPType = ElfPType(Constants.PT_PHDR)
        public val PT_LOPROC: ElfPType = ElfPType(Constants.PT_LOPROC)
        public val PT_HIPROC: ElfPType = ElfPType(Constants.PT_HIPROC)
        public val PT_GNU_STACK: ElfPType = ElfPType(Constants.PT_GNU_STACK)
        /**
         * Exact names are matched first; anything else must be hex text such as "0x6474e551",
         * case-sensitive on the names.
         */
        public fun valueOf(name: String): ElfPType {
            return when (name) {
                "PT_NULL" -> PT_NULL
                "PT_LOAD" -> PT_LOAD
                "PT_DYNAMIC" -> PT_DYNAMIC
                "PT_INTERP" -> PT_INTERP
                "PT_NOTE" -> PT_NOTE
                "PT_SHLIB" -> PT_SHLIB
                "PT_PHDR" -> PT_PHDR
                "PT_LOPROC" -> PT_LOPROC
                "PT_HIPROC" -> PT_HIPROC
                "PT_GNU_STACK" -> PT_GNU_STACK
                else -> {
                    // Also accepts the "ElfPType(0x...)" shape by stripping the prefix and the
                    // surrounding parentheses, so "ElfPType(0x1)" and "0x1" both reach the hex
                    // parse.
                    val clean = name.removePrefix("ElfPType").removeSurrounding("(", ")")
                    require(clean.startsWith("0x")) {
                        "Invalid ElfPType value: should be a known value or a hex number(with \"0x\" prefix)"
                    }
                    // Digits are parsed as unsigned base 16, so "0xffffffff" is accepted, while
                    // more than eight significant digits or a non-hex character throws
                    // NumberFormatException.
                    ElfPType(clean.removePrefix("0x").toUInt(16))
                }
            }
        }

        /**
         * Matches only the named constants: unlike valueOf, a hex string such as "0x1" yields null
         * here.
         */
        public fun valueOfOrNull(name: String): ElfPType? {
            return when (name) {
                "PT_NULL" -> PT_NULL
                "PT_LOAD" -> PT_LOAD
                "PT_DYNAMIC" -> PT_DYNAMIC
                "PT_INTERP" -> PT_INTERP
                "PT_NOTE" -> PT_NOTE
                "PT_SHLIB" -> PT_SHLIB
                "PT_PHDR" -> PT_PHDR
                "PT_LOPROC" -> PT_LOPROC
                "PT_HIPROC" -> PT_HIPROC
                "PT_GNU_STACK" -> PT_GNU_STACK
                else -> null
            }
        }
    }
}
