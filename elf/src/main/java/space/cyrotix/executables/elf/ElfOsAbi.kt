/*
 * Models the one-byte ELF OS/ABI identifier as a value class that accepts any byte, not only the
 * named ones. Named values print as their constant name and any other byte prints as "0x" plus two
 * hex digits, and valueOf parses both forms back, so text written by toString reads back to the
 * same byte. The serializer always writes that string. In JSON it also accepts a bare number as
 * the raw byte.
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
import kotlin.text.HexFormat

/**
 * Defines the target ABI (Application Binary Interface) for which the file is executed.
 * The meaning and conventions are often specific to the ABI.
 */
@Serializable(ElfOsAbi.Serializer::class)
@JvmInline
value class ElfOsAbi(val value: UByte) : Comparable<ElfOsAbi> {
    /**
     * Each named instance wraps its matching entry in Constants, so comparing one with
     * ElfOsAbi(Constants.X) by value gives equality.
     */
    companion object {
        val ELFOSABI_NONE: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_NONE)
        val ELFOSABI_HPUX: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_HPUX)
        val ELFOSABI_NETBSD: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_NETBSD)
        val ELFOSABI_LINUX: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_LINUX)
        val ELFOSABI_SOLARIS: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_SOLARIS)
        val ELFOSABI_AIX: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_AIX)
        val ELFOSABI_IRIX: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_IRIX)
        val ELFOSABI_FREEBSD: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_FREEBSD)
        val ELFOSABI_TRU64: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_TRU64)
        val ELFOSABI_MODESTO: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_MODESTO)
        val ELFOSABI_OPENBSD: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_OPENBSD)
        val ELFOSABI_OPENVMS: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_OPENVMS)
        val ELFOSABI_NSK: ElfOsAbi = ElfOsAbi(Constants.ELFOSABI_NSK)

        /**
         * Known names map to the shared instances. Any other text must be hex with a "0x" prefix,
         * optionally wrapped as "ElfOsAbi(...)". Malformed or out-of-range input throws
         * IllegalArgumentException or NumberFormatException.
         */
        fun valueOf(name: String): ElfOsAbi = when (name) {
            "ELFOSABI_SOLARIS" -> ELFOSABI_SOLARIS
            "ELFOSABI_OPENBSD" -> ELFOSABI_OPENBSD
            "ELFOSABI_OPENVMS" -> ELFOSABI_OPENVMS
            "ELFOSABI_FREEBSD" -> ELFOSABI_FREEBSD
            "ELFOSABI_LINUX" -> ELFOSABI_LINUX
            "ELFOSABI_TRU64" -> ELFOSABI_TRU64
            "ELFOSABI_NETBSD" -> ELFOSABI_NETBSD
            "ELFOSABI_HPUX" -> ELFOSABI_HPUX
            "ELFOSABI_IRIX" -> ELFOSABI_IRIX
            "ELFOSABI_NONE" -> ELFOSABI_NONE
            "ELFOSABI_AIX" -> ELFOSABI_AIX
            "ELFOSABI_NSK" -> ELFOSABI_NSK
            "ELFOSABI_MODESTO" -> ELFOSABI_MODESTO
            else -> {
                // Both "ElfOsAbi(0x2a)" and "0x2a" reduce to "0x2a". Text without the wrapper
                // passes through unchanged.
                val hex = name.removePrefix("ElfOsAbi").removeSurrounding("(", ")")
                // Rejects decimal input such as "42", so every accepted unnamed value matches the
                // form toString produces.
                require(hex.startsWith("0x")) { "Invalid ElfOsAbi value: should be a known value or a hex number(with \"0x\" prefix)" }
                // Given "0x2a", this parses "2a" in base 16 to 42. A value above 255, such as
                // "0x1ff", fails in toUByte with NumberFormatException.
                ElfOsAbi(hex.removePrefix("0x").toUByte(16))
            }
        }

        /**
         * Matches names only. Unlike valueOf, hex text such as "0x2a" gives null here rather than
         * a value.
         */
        fun valueOfOrNull(name: String): ElfOsAbi? = when (name) {
            "ELFOSABI_SOLARIS" -> ELFOSABI_SOLARIS
            "ELFOSABI_OPENBSD" -> ELFOSABI_OPENBSD
            "ELFOSABI_OPENVMS" -> ELFOSABI_OPENVMS
            "ELFOSABI_FREEBSD" -> ELFOSABI_FREEBSD
            "ELFOSABI_LINUX" -> ELFOSABI_LINUX
            "ELFOSABI_TRU64" -> ELFOSABI_TRU64
            "ELFOSABI_NETBSD" -> ELFOSABI_NETBSD
            "ELFOSABI_HPUX" -> ELFOSABI_HPUX
            "ELFOSABI_IRIX" -> ELFOSABI_IRIX
            "ELFOSABI_NONE" -> ELFOSABI_NONE
            "ELFOSABI_AIX" -> ELFOSABI_AIX
            "ELFOSABI_NSK" -> ELFOSABI_NSK
            "ELFOSABI_MODESTO" -> ELFOSABI_MODESTO

            else -> null
        }
    }

    /**
     * The raw values, as compile-time constants so toString can use them as when branches; the
     * companion values are built from them.
     */
    object Constants {
        /**
         * Values 4 and 5 have no name here. For example, ElfOsAbi(4u) prints as "0x04" and is read
         * back only through the hex path.
         */
        const val ELFOSABI_NONE: UByte = 0u
        const val ELFOSABI_HPUX: UByte = 1u
        const val ELFOSABI_NETBSD: UByte = 2u
        const val ELFOSABI_LINUX: UByte = 3u
        const val ELFOSABI_SOLARIS: UByte = 6u
        const val ELFOSABI_AIX: UByte = 7u
        const val ELFOSABI_IRIX: UByte = 8u
        const val ELFOSABI_FREEBSD: UByte = 9u
        const val ELFOSABI_TRU64: UByte = 10u
        const val ELFOSABI_MODESTO: UByte = 11u
        const val ELFOSABI_OPENBSD: UByte = 12u
        const val ELFOSABI_OPENVMS: UByte = 13u
        const val ELFOSABI_NSK: UByte = 14u
    }

    /**
     * Ordering follows the raw byte, not the name, so ELFOSABI_NONE (0) sorts before ELFOSABI_NSK
     * (14).
     */
    override fun compareTo(other: ElfOsAbi): Int = value.compareTo(other.value)

    /**
     * The when branches need the compile-time constants from Constants. The fallback formats the
     * byte as two lowercase hex digits, for example 42 becomes "0x2a", which valueOf accepts.
     */
    override fun toString(): String = when (value) {
        Constants.ELFOSABI_NONE -> "ELFOSABI_NONE"
        Constants.ELFOSABI_HPUX -> "ELFOSABI_HPUX"
        Constants.ELFOSABI_NETBSD -> "ELFOSABI_NETBSD"
        Constants.ELFOSABI_LINUX -> "ELFOSABI_LINUX"
        Constants.ELFOSABI_SOLARIS -> "ELFOSABI_SOLARIS"
        Constants.ELFOSABI_AIX -> "ELFOSABI_AIX"
        Constants.ELFOSABI_IRIX -> "ELFOSABI_IRIX"
        Constants.ELFOSABI_FREEBSD -> "ELFOSABI_FREEBSD"
        Constants.ELFOSABI_TRU64 -> "ELFOSABI_TRU64"
        Constants.ELFOSABI_MODESTO -> "ELFOSABI_MODESTO"
        Constants.ELFOSABI_OPENBSD -> "ELFOSABI_OPENBSD"
        Constants.ELFOSABI_OPENVMS -> "ELFOSABI_OPENVMS"
        Constants.ELFOSABI_NSK -> "ELFOSABI_NSK"
        else -> "0x${value.toHexString(HexFormat.Default)}"
    }

    object Serializer : KSerializer<ElfOsAbi> {
        /**
         * Declared as a plain string, which matches what serialize always writes.
         */
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        override fun deserialize(decoder: Decoder): ElfOsAbi {
            try {
                // Only JSON can carry a number, so only JSON reading inspects the raw primitive.
                // Other formats are read as text.
                if (decoder is JsonDecoder) {
                    val p = decoder.decodeJsonElement().jsonPrimitive
                    // A quoted "3" is a string, so it goes through valueOf and fails the "0x"
                    // check. Only an unquoted 3 is taken as the raw byte.
                    return if (!p.isString && p.longOrNull != null) {
                        ElfOsAbi(p.longOrNull!!.toUByte())
                    } else {
                        valueOf(p.content)
                    }
                }
                // Non-JSON decoders must supply a name or a "0x" hex string.
                return valueOf(decoder.decodeString())
            } catch (e: Exception) {
                // Parse failures from valueOf, and from jsonPrimitive when the element is not a
                // primitive, become SerializationException with the cause kept. Any other
                // exception is rethrown unchanged.
                when (e) {
                    is IllegalArgumentException, is NumberFormatException ->
                        throw SerializationException("Invalid ElfOsAbi value: ${e.message}", e)

                    else -> throw e
                }
            }
        }

        /**
         * Writes the same text toString produces, so the output is a name for known values and
         * "0x" hex for others.
         */
        override fun serialize(encoder: Encoder, value: ElfOsAbi) = encoder.encodeString(value.toString())
    }
}
