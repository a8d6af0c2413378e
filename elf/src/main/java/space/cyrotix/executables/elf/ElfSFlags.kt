package space.cyrotix.executables.elf

import kotlin.text.toHexString

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.serialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * ELF Section Flags: sh_flags
 */
@Serializable(ElfSFlags.Serializer::class)
@JvmInline
@OptIn(ExperimentalStdlibApi::class)
public value class ElfSFlags internal constructor(public val value: Long) :
    Set<ElfSFlags> {

    override fun toString(): String {
        // Only a single-bit value can match a name here. SHF_MASKPROC has four bits, so it prints
        // as four joined hex bits, not by name.
        if (size == 1) {
            return when (value) {
                Constants.SHF_WRITE -> "SHF_WRITE"
                Constants.SHF_ALLOC -> "SHF_ALLOC"
                Constants.SHF_EXECINSTR -> "SHF_EXECINSTR"
                Constants.SHF_RELA_LIVEPATCH -> "SHF_RELA_LIVEPATCH"
                Constants.SHF_RO_AFTER_INIT -> "SHF_RO_AFTER_INIT"
                Constants.SHF_MASKPROC -> "SHF_MASKPROC"

                else -> "0x" + value.toULong().toHexString()
            }
        }

        // Zero has no bits, so it prints as an empty string.
        return joinToString(" | ")
    }

    override val size: Int
        get() = value.countOneBits()

    /**
     * Bitwise OR, so adding a bit that is already set returns an equal value.
     */
    public operator fun plus(bit: ElfSFlags): ElfSFlags {
        return ElfSFlags(value or bit.value)
    }

    @Suppress("NOTHING_TO_INLINE")
    public inline infix fun or(bit: ElfSFlags): ElfSFlags {
        return plus(bit)
    }

    override fun iterator(): Iterator<ElfSFlags> {
        return object : Iterator<ElfSFlags> {
            var remaining = value
            override fun hasNext(): Boolean {
                return remaining != 0L
            }

            /**
             * Ascending bit order; each call yields one single-bit flag. Example: remaining 0b0110
             * gives 0b0010 first, then 0b0100.
             */
            override fun next(): ElfSFlags {
                // isolate the lowest set bit
                val bit = remaining and -remaining
                remaining = remaining xor bit
                return ElfSFlags(bit)
            }
        }
    }

    override fun isEmpty(): Boolean {
        return value == 0L
    }

    override fun containsAll(elements: Collection<ElfSFlags>): Boolean {
        if (elements is ElfSFlags) return contains(elements)
        return elements.all { contains(it) }
    }

    override fun contains(element: ElfSFlags): Boolean {
        // Every bit of element must be set, so ZERO is contained in any value.
        return value and element.value == element.value
    }

    internal object Serializer : KSerializer<ElfSFlags> {

        override val descriptor: SerialDescriptor
            get() = serialDescriptor<List<String>>()

        override fun deserialize(decoder: Decoder): ElfSFlags {
            var acc: ElfSFlags = ZERO
            try {
                // A JSON input is read as a whole element and returned from inside this branch, so
                // the structure loop below only runs for other formats.
                if (decoder is JsonDecoder) {
                    when (val e = decoder.decodeJsonElement()) {
                        is JsonArray -> {
                            // Array items may mix names and numbers; they are ORed together, so
                            // duplicates change nothing.
                            e.forEach {
                                it.jsonPrimitive.let { p ->
                                    acc += if (p.isString) {
                                        valueOf(p.content)
                                    } else {
                                        ElfSFlags(p.long.toULong())
                                    }
                                }
                            }

                            return acc
                        }

                        else -> {
                            e.jsonPrimitive.let { p ->
                                return if (p.isString) {
                                    valueOf(p.content)
                                } else {
                                    ElfSFlags(p.long.toULong())
                                }
                            }
                        }
                    }
                }

                // Non-JSON formats accept only a list of strings, each a name or a "0x" hex value.
                val dec = decoder.beginStructure(descriptor)
                while (true) {
                    val i = dec.decodeElementIndex(descriptor)
                    if (i == CompositeDecoder.DECODE_DONE) break

                    val s = dec.decodeStringElement(descriptor, i)
                    acc += valueOf(s)
                }

                dec.endStructure(descriptor)

                return acc
            } catch (e: Exception) {
                // Bad names, bad hex and digits beyond 64 bits are reported as
                // SerializationException; other errors pass through unchanged.
                when (e) {
                    is IllegalArgumentException, is NumberFormatException -> {
                        throw SerializationException("Deserialize JSON value failed: ${e.message}")
                    }

                    else -> throw e
                }
            }
        }

        /**
         * One string per set bit, lowest bit first: a name where known, else "0x" hex, both of
         * which valueOf reads back.
         */
        override fun serialize(encoder: Encoder, value: ElfSFlags) {
            val enc = encoder.beginCollection(descriptor, value.size)
            value.forEachIndexed { i, flag ->
                enc.encodeStringElement(descriptor, i, flag.toString())
            }
            enc.endStructure(descriptor)
        }

    }

    public object Constants {
        /**
         * Writable section for write access.
         */
        public const val SHF_WRITE: Long = 0x1L

        /**
         * Allocate space for this section in memory during execution.
         */
        public const val SHF_ALLOC: Long = 0x2L

        /**
         * Executable section contains machine instructions.
         */
        public const val SHF_EXECINSTR: Long = 0x4L

        /**
         * This is a RELA section for livepatches.
         *
         * Consecutive RELA relocations are of the same shape.  The
         * offset is from the base of the object.  Addend is ignored.
         * For each relocation, a corresponding new symbol is expected
         * in the .symtab_shndx so that the symbol name can be
         * identified.  The .symtab_shndx index for those symbols is
         * the relocation linked shndx of this relocation.
         * The livepatch tooling can use both the relocations as well
         * as the symbols to create the necessary livepatch
         * infrastructure.
         */
        public const val SHF_RELA_LIVEPATCH: Long = 0x00100000L

        /**
         * Special section to hold data that should be made read-only at some
         * point during init and helps enforce/gurantee that fact.
         *
         * Enforce after init (architectures must enforce) section contains data
         * that should be made read-only after init is complete.  For architectures
         * that apply strict permissions, the section also needs to be page aligned.
         * Architectures must define __ro_after_init that makes sure the data ends up
         * in the section.  If an architecture does not support applying permissions
         * (!CONFIG_STRICT_KERNEL_RWX), treat the section as a normal data section and
         * don't enforce write protections.
         */
        public const val SHF_RO_AFTER_INIT: Long = 0x200000L

        /**
         * All bits included in this mask are reserved for processor-specific semantics.
         */
        public const val SHF_MASKPROC: Long = 0xf0000000L
    }

    /**
     * The named values mirror Constants; valueOfOrNull must list the same names that toString
     * prints.
     */
    public companion object {

        @JvmStatic
        public fun valueOfOrNull(name: String): ElfSFlags? = when (name) {
            "SHF_WRITE" -> SHF_WRITE
            "SHF_ALLOC" -> SHF_ALLOC
            "SHF_EXECINSTR" -> SHF_EXECINSTR
            "SHF_RELA_LIVEPATCH" -> SHF_RELA_LIVEPATCH
            "SHF_RO_AFTER_INIT" -> SHF_RO_AFTER_INIT
            "SHF_MASKPROC" -> SHF_MASKPROC
            else -> null
        }

        @JvmStatic
        public fun valueOf(name: String): ElfSFlags = valueOfOrNull(name) ?: run {
            // Also accepts the wrapped form, e.g. "ElfSFlags(0x8)" becomes "0x8".
            val hex = name.removePrefix("ElfSFlags").removeSurrounding("(", ")")
            require(hex.startsWith("0x")) { "Invalid ElfSFlags value: should be a known value or a hex number(with \"0x\" prefix)" }
            // Parsed as unsigned so values with bit 63 set fit; more than 16 hex digits throws
            // NumberFormatException.
            ElfSFlags(hex.removePrefix("0x").toULong(16))
        }

        public val ZERO: ElfSFlags = ElfSFlags(0L)

        public val SHF_WRITE: ElfSFlags = ElfSFlags(Constants.SHF_WRITE)
        public val SHF_ALLOC: ElfSFlags = ElfSFlags(Constants.SHF_ALLOC)
        public val SHF_EXECINSTR: ElfSFlags = ElfSFlags(Constants.SHF_EXECINSTR)
        public val SHF_RELA_LIVEPATCH: ElfSFlags = ElfSFlags(Constants.SHF_RELA_LIVEPATCH)
        public val SHF_RO_AFTER_INIT: ElfSFlags = ElfSFlags(Constants.SHF_RO_AFTER_INIT)
        public val SHF_MASKPROC: ElfSFlags = ElfSFlags(Constants.SHF_MASKPROC)

    }

}
