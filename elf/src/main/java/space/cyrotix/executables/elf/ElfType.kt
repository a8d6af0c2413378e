/*
 * Wraps a two-byte ELF file type so that it sorts as unsigned, prints as a known name or as hex,
 * and parses back from either form. Nine named companion values come from Constants, and four of
 * them sit at the top of the 16-bit range. toString, valueOf and valueOfOrNull each list the same
 * nine names. The Serializer writes toString's text and reads strings through valueOf, and it also
 * accepts JSON numbers.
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
 * Represents the ELF file type.
 *
 * @property value The raw value of the ELF type.
 */
@JvmInline
@Serializable(with = ElfType.Serializer::class)
public value class ElfType(public val value: Short) : Comparable<ElfType> {

    /**
     * Unsigned comparison puts ET_LOOS (-512, which is 65024 unsigned) above ET_CORE (4); a signed
     * compare would put them the other way round.
     */
    override fun compareTo(other: ElfType): Int {
        return value.toUShort().compareTo(other.value.toUShort())
    }

    /**
     * Only the nine named values print as names. A value between the range markers, such as
     * 0xFE01, prints as "0xfe01", and valueOf reads that text back.
     */
    override fun toString(): String = when (value) {
        ET_NONE.value -> "ET_NONE"
        ET_REL.value -> "ET_REL"
        ET_EXEC.value -> "ET_EXEC"
        ET_DYN.value -> "ET_DYN"
        ET_CORE.value -> "ET_CORE"
        ET_LOOS.value -> "ET_LOOS"
        ET_HIOS.value -> "ET_HIOS"
        ET_LOPROC.value -> "ET_LOPROC"
        ET_HIPROC.value -> "ET_HIPROC"
        else -> "0x${value.toUShort().toHexString()}"
    }

    public companion object {
        public val ET_NONE: ElfType = ElfType(Constants.ET_NONE)
        public val ET_REL: ElfType = ElfType(Constants.ET_REL)
        public val ET_EXEC: ElfType = ElfType(Constants.ET_EXEC)
        public val ET_DYN: ElfType = ElfType(Constants.ET_DYN)
        public val ET_CORE: ElfType = ElfType(Constants.ET_CORE)
        public val ET_LOOS: ElfType = ElfType(Constants.ET_LOOS)
        public val ET_HIOS: ElfType = ElfType(Constants.ET_HIOS)
        public val ET_LOPROC: ElfType = ElfType(Constants.ET_LOPROC)
        public val ET_HIPROC: ElfType = ElfType(Constants.ET_HIPROC)

        /**
         * Converts a string to the corresponding `ElfType` instance.
         *
         * @param name The name of the ELF type.
         * @return The corresponding `ElfType` instance.
         * @throws IllegalArgumentException if the name is invalid.
         */
        public fun valueOf(name: String): ElfType {
            // Name matching is exact and case-sensitive; any other text must be in hex form.
            return when (name) {
                ET_NONE.toString() -> ET_NONE
                ET_REL.toString() -> ET_REL
                ET_EXEC.toString() -> ET_EXEC
                ET_DYN.toString() -> ET_DYN
                ET_CORE.toString() -> ET_CORE
                ET_LOOS.toString() -> ET_LOOS
                ET_HIOS.toString() -> ET_HIOS
                ET_LOPROC.toString() -> ET_LOPROC
                ET_HIPROC.toString() -> ET_HIPROC
                else -> {
                    // Strips an optional "ElfType" prefix and its surrounding parentheses, so
                    // "ElfType(0x10)" and "0x10" parse to the same value.
                    val nameTrimmed = name.removePrefix(ElfType::class.simpleName!!).removeSurrounding("(", ")")
                    require(nameTrimmed.startsWith("0x")) { "Invalid ${ElfType::class.simpleName} value: should be a known value or a hex number(with \"0x\" prefix)" }
                    // toUShort(16) throws NumberFormatException for non-hex text and for values
                    // above 0xffff; "0xfe00" gives the same value as ET_LOOS.
                    ElfType(nameTrimmed.removePrefix("0x").toUShort(16))
                }
            }
        }

        /**
         * Converts a string to the corresponding `ElfType` instance.
         *
         * @param name The name of the ELF type.
         * @return The corresponding `ElfType` instance, or `null` if the value is invalid.
         */
        public fun valueOfOrNull(name: String): ElfType? {
            // Recognises the nine names only; every hex form returns null.
            return when (name) {
                ET_NONE.toString() -> ET_NONE
                ET_REL.toString() -> ET_REL
                ET_EXEC.toString() -> ET_EXEC
                ET_DYN.toString() -> ET_DYN
                ET_CORE.toString() -> ET_CORE
                ET_LOOS.toString() -> ET_LOOS
                ET_HIOS.toString() -> ET_HIOS
                ET_LOPROC.toString() -> ET_LOPROC
                ET_HIPROC.toString() -> ET_HIPROC
                else -> null
            }
        }

    }

    /**
     * Serializer for `ElfType`.
     */
    internal object Serializer : KSerializer<ElfType> {
        /**
         * Uses a String descriptor, since serialize writes either a name or hex text.
         */
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        override fun deserialize(decoder: Decoder): ElfType {
            try {
                return if (decoder is JsonDecoder) {
                    val element = decoder.decodeJsonElement().jsonPrimitive
                    // JSON numbers are narrowed to 16 bits, so 65024 becomes -512 (ET_LOOS) and
                    // 65538 becomes 2 (ET_EXEC). Other literals that are not strings fall back to
                    // valueOf and fail there.
                    if (element.isString) valueOf(element.content)
                    else ElfType((element.longOrNull ?: valueOf(element.content).value.toLong()).toShort())
                } else {
                    valueOf(decoder.decodeString())
                }
            } catch (e: Exception) {
                // Only parsing errors are rewrapped as SerializationException, which keeps the
                // cause; any other exception is rethrown as it is.
                if (e is IllegalArgumentException || e is NumberFormatException) {
                    throw SerializationException("Invalid ${ElfType::class.simpleName} value: ${e.message}", e)
                } else {
                    throw e
                }

            }
        }

        /**
         * Output is always text, even for values that the JSON input accepted as numbers.
         */
        override fun serialize(encoder: Encoder, value: ElfType) {
            encoder.encodeString(value.toString())
        }
    }

    /**
     * The raw values, as compile-time constants; the companion values are built from them.
     */
    internal object Constants {
        public const val ET_NONE: Short = 0
        public const val ET_REL: Short = 1
        public const val ET_EXEC: Short = 2
        public const val ET_DYN: Short = 3
        public const val ET_CORE: Short = 4
        public const val ET_LOOS: Short = -512 // 0xFE00
        public const val ET_HIOS: Short = -257 // 0xFEFF
        public const val ET_LOPROC: Short = -256 // 0xFF00
        public const val ET_HIPROC: Short = -1 // 0xFFFF
    }
}
