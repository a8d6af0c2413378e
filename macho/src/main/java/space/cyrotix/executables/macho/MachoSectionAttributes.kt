/*
 * Models a Mach-O section's attribute word as a 32-bit mask that also acts as a read-only Set
 * whose elements are its single set bits. The iterator takes bits off one at a time, lowest first,
 * and size, toString and the serializer are all built on it: toString names each known bit or
 * prints an unknown one as hex, and the serializer writes those strings as a list. Parsing runs
 * the other way through valueOf, which accepts the names and "0x" hex, and deserialize ORs the
 * parsed parts together with plus. Instances are compared and hashed only by their raw Int.
 */
package space.cyrotix.executables.macho

import kotlin.jvm.JvmInline
import kotlin.jvm.JvmStatic
import kotlin.text.toHexString

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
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
 * Set of section attribute flags ORed together.
 *
 * The following are used to further specify this type of section. See <mach-o/loader.h>.
 */
@Serializable(with = MachoSectionAttributes.Serializer::class)
@JvmInline
value class MachoSectionAttributes internal constructor(val value: Int) : Set<MachoSectionAttributes> {
    /**
     * The wire form is a list of strings, one per set bit, so any mask round-trips, including bits
     * with no name: an unknown bit is written as "0x..." and valueOf reads it back.
     */
    object Serializer : KSerializer<MachoSectionAttributes> {
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<List<String>>()

        /**
         * Starts from ZERO and ORs in every parsed part, so an empty list yields ZERO and a
         * repeated entry changes nothing.
         */
        override fun deserialize(decoder: Decoder): MachoSectionAttributes {
            var acc = ZERO
            try {
                // JSON input accepts a looser form: an array whose items are names, hex strings or
                // plain numbers, or a single such primitive with no array around it.
                if (decoder is JsonDecoder) {
                    val e = decoder.decodeJsonElement()
                    when (e) {
                        is JsonArray -> {
                            // For example, ["S_ATTR_EXT_RELOC", 256] gives 0x200 or 0x100, which
                            // is 0x300.
                            e.forEach {
                                val p = it.jsonPrimitive
                                acc += if (p.isString) {
                                    valueOf(p.content)
                                } else {
                                    MachoSectionAttributes(p.long.toUInt())
                                }
                            }
                            return acc
                        }

                        else -> {
                            // jsonPrimitive throws IllegalArgumentException when the element is an
                            // object, and the catch below reports that as a
                            // SerializationException.
                            val p = e.jsonPrimitive
                            return if (p.isString) {
                                valueOf(p.content)
                            } else {
                                MachoSectionAttributes(p.long.toUInt())
                            }
                        }
                    }
                } else {
                    // Other formats must supply the list of strings exactly as serialize writes
                    // it, with names or hex only and no plain numbers.
                    val dec = decoder.beginStructure(descriptor)
                    while (true) {
                        when (val i = dec.decodeElementIndex(descriptor)) {
                            CompositeDecoder.DECODE_DONE -> break
                            else -> acc += valueOf(dec.decodeStringElement(descriptor, i))
                        }
                    }
                    // Closes the list only after DECODE_DONE, so the decoder is left past the
                    // whole collection before acc is returned.
                    dec.endStructure(descriptor)
                }
            } catch (e: Exception) {
                // Parse failures from valueOf (IllegalArgumentException) and from number parsing
                // (NumberFormatException) become SerializationException, so callers see one error
                // type. Any other exception passes through unchanged.
                when (e) {
                    is NumberFormatException, is IllegalArgumentException -> throw SerializationException("Deserialize JSON value failed: ${e.message}")
                    else -> throw e
                }
            }

            return acc
        }

        override fun serialize(encoder: Encoder, value: MachoSectionAttributes) {
            // size is the bit count, so the collection header announces exactly as many elements
            // as the loop below writes.
            val enc = encoder.beginCollection(descriptor, value.size)
            value.forEachIndexed { index, element ->
                enc.encodeStringElement(descriptor, index, element.toString())
            }
            enc.endStructure(descriptor)
        }
    }

    /**
     * The following are used to further specify this type of section.
     * See <mach-o/loader.h>.
     */
    @Suppress("unused")
    object Constants {
        const val S_ATTR_PURE_INSTRUCTIONS: UInt = 0x80000000u
        const val S_ATTR_NO_TOC: UInt = 0x40000000u
        const val S_ATTR_STRIP_STATIC_SYMS: UInt = 0x20000000u
        const val S_ATTR_NO_DEAD_STRIP: UInt = 0x10000000u
        const val S_ATTR_LIVE_SUPPORT: UInt = 0x08000000u
        const val S_ATTR_SELF_MODIFYING_CODE: UInt = 0x04000000u

        /**
         * Sections that contain instructions.
         */
        const val S_ATTR_SOME_INSTRUCTIONS: UInt = 0x00000400u

        /**
         * Sections that have external relocation entries.
         */
        const val S_ATTR_EXT_RELOC: UInt = 0x00000200u

        /**
         * Sections that have local relocation entries.
         */
        const val S_ATTR_LOC_RELOC: UInt = 0x00000100u
    }

    /**
     * if `this` is one of the known [MachoSectionAttributes], returns its name,
     * otherwise returns the hex value of this [MachoSectionAttributes].
     * If multiple bits are set, the result is the names/values of each bit joined by " | " in ascending order.
     */
    override fun toString(): String {
        // A single-bit mask can be a named constant. A mask with several bits is split by the
        // iterator, lowest bit first, and each part is printed through this same method. For
        // example, 0x80000400 prints "S_ATTR_SOME_INSTRUCTIONS | S_ATTR_PURE_INSTRUCTIONS".
        if (this.size == 1) {
            // The constants are UInt while value is Int, so each one is converted first.
            // 0x80000000u becomes Int.MIN_VALUE, which matches a stored top bit.
            return when (value) {
                Constants.S_ATTR_PURE_INSTRUCTIONS.toInt() -> "S_ATTR_PURE_INSTRUCTIONS"
                Constants.S_ATTR_NO_TOC.toInt() -> "S_ATTR_NO_TOC"
                Constants.S_ATTR_STRIP_STATIC_SYMS.toInt() -> "S_ATTR_STRIP_STATIC_SYMS"
                Constants.S_ATTR_NO_DEAD_STRIP.toInt() -> "S_ATTR_NO_DEAD_STRIP"
                Constants.S_ATTR_LIVE_SUPPORT.toInt() -> "S_ATTR_LIVE_SUPPORT"
                Constants.S_ATTR_SELF_MODIFYING_CODE.toInt() -> "S_ATTR_SELF_MODIFYING_CODE"
                Constants.S_ATTR_SOME_INSTRUCTIONS.toInt() -> "S_ATTR_SOME_INSTRUCTIONS"
                Constants.S_ATTR_EXT_RELOC.toInt() -> "S_ATTR_EXT_RELOC"
                Constants.S_ATTR_LOC_RELOC.toInt() -> "S_ATTR_LOC_RELOC"
                else -> "0x${value.toUInt().toHexString()}"
            }
        } else {
            return this.joinToString(" | ")
        }
    }

    /**
     * Counts the set bits, which equals the number of elements the iterator yields.
     */
    override val size: Int get() = this.value.countOneBits()

    /**
     * OR is idempotent, so adding a bit that is already present leaves the value unchanged.
     */
    operator fun plus(bit: MachoSectionAttributes) = MachoSectionAttributes(this.value or bit.value)

    infix fun or(bit: MachoSectionAttributes) = this + bit

    override fun iterator(): Iterator<MachoSectionAttributes> = object : Iterator<MachoSectionAttributes> {
        // Works on a copy of the bits, so iterating never alters the instance.
        var remaining = this@MachoSectionAttributes.value
        override fun hasNext() = remaining != 0

        // yields the lowest set bit and clears it
        override fun next(): MachoSectionAttributes {
            // In two's complement, x and -x keeps only the lowest set bit. For 0x300, -0x300 is
            // 0xFFFFFD00 and the AND gives 0x100. The top bit also works, because -Int.MIN_VALUE
            // is Int.MIN_VALUE.
            val bit = remaining and -remaining
            // xor clears that bit, so the loop ends once remaining reaches 0, after exactly size
            // steps.
            remaining = remaining xor bit
            return MachoSectionAttributes(bit)
        }
    }

    override fun isEmpty(): Boolean = value == 0

    /**
     * An argument of this type is itself the set of its bits, so checking the whole mask at once
     * gives the same answer as checking each bit.
     */
    override fun containsAll(elements: Collection<MachoSectionAttributes>): Boolean {
        if (elements is MachoSectionAttributes) {
            return contains(elements)
        }
        // Each element may hold several bits, and every one of them must be set here.
        return elements.all { (this.value and it.value) == it.value }
    }

    /**
     * True when all bits of element are set here, so an element with several bits can match too.
     * ZERO is contained in every value.
     */
    override operator fun contains(element: MachoSectionAttributes): Boolean =
        (this.value and element.value) == element.value

    override fun hashCode(): Int {
        return value.hashCode()
    }

    /**
     * Equality uses only the raw value, matching hashCode, so two masks with the same bits are
     * equal however they were built.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is MachoSectionAttributes) return false
        if (this.value != other.value) return false
        return true
    }

    companion object {
        /**
         * Identity for plus and the starting accumulator in deserialize.
         */
        val ZERO = MachoSectionAttributes(0)

        val S_ATTR_PURE_INSTRUCTIONS = MachoSectionAttributes(Constants.S_ATTR_PURE_INSTRUCTIONS.toInt())

        val S_ATTR_NO_TOC = MachoSectionAttributes(Constants.S_ATTR_NO_TOC.toInt())

        val S_ATTR_STRIP_STATIC_SYMS = MachoSectionAttributes(Constants.S_ATTR_STRIP_STATIC_SYMS.toInt())

        val S_ATTR_NO_DEAD_STRIP = MachoSectionAttributes(Constants.S_ATTR_NO_DEAD_STRIP.toInt())

        val S_ATTR_LIVE_SUPPORT = MachoSectionAttributes(Constants.S_ATTR_LIVE_SUPPORT.toInt())

        val S_ATTR_SELF_MODIFYING_CODE = MachoSectionAttributes(Constants.S_ATTR_SELF_MODIFYING_CODE.toInt())

        /**
         * Sections that contain instructions.
         */
        val S_ATTR_SOME_INSTRUCTIONS = MachoSectionAttributes(Constants.S_ATTR_SOME_INSTRUCTIONS.toInt())

        /**
         * Sections that have external relocation entries.
         */
        val S_ATTR_EXT_RELOC = MachoSectionAttributes(Constants.S_ATTR_EXT_RELOC.toInt())

        /**
         * Sections that have local relocation entries.
         */
        val S_ATTR_LOC_RELOC = MachoSectionAttributes(Constants.S_ATTR_LOC_RELOC.toInt())

        /**
         * Returns the [MachoSectionAttributes] of its name (created by [toString]), or null if not found.
         */
        @JvmStatic
        fun valueOfOrNull(name: String) = when (name) {
            "S_ATTR_PURE_INSTRUCTIONS" -> S_ATTR_PURE_INSTRUCTIONS
            "S_ATTR_NO_TOC" -> S_ATTR_NO_TOC
            "S_ATTR_STRIP_STATIC_SYMS" -> S_ATTR_STRIP_STATIC_SYMS
            "S_ATTR_NO_DEAD_STRIP" -> S_ATTR_NO_DEAD_STRIP
            "S_ATTR_LIVE_SUPPORT" -> S_ATTR_LIVE_SUPPORT
            "S_ATTR_SELF_MODIFYING_CODE" -> S_ATTR_SELF_MODIFYING_CODE

            // Sections that contain instructions
            "S_ATTR_SOME_INSTRUCTIONS" -> S_ATTR_SOME_INSTRUCTIONS

            // Sections that have external relocation entries
            "S_ATTR_EXT_RELOC" -> S_ATTR_EXT_RELOC

            // Sections that have local relocation entries
            "S_ATTR_LOC_RELOC" -> S_ATTR_LOC_RELOC
            else -> null
        }

        /**
         * Returns the [MachoSectionAttributes] of its name (created by [toString]) or of a "0x" hex value.
         */
        @JvmStatic
        fun valueOf(name: String): MachoSectionAttributes {
            // Names are matched exactly, including case. Any other input must be hex.
            return when (name) {
                "S_ATTR_PURE_INSTRUCTIONS" -> S_ATTR_PURE_INSTRUCTIONS
                "S_ATTR_NO_TOC" -> S_ATTR_NO_TOC
                "S_ATTR_STRIP_STATIC_SYMS" -> S_ATTR_STRIP_STATIC_SYMS
                "S_ATTR_NO_DEAD_STRIP" -> S_ATTR_NO_DEAD_STRIP
                "S_ATTR_LIVE_SUPPORT" -> S_ATTR_LIVE_SUPPORT
                "S_ATTR_SELF_MODIFYING_CODE" -> S_ATTR_SELF_MODIFYING_CODE
                "S_ATTR_SOME_INSTRUCTIONS" -> S_ATTR_SOME_INSTRUCTIONS
                "S_ATTR_EXT_RELOC" -> S_ATTR_EXT_RELOC
                "S_ATTR_LOC_RELOC" -> S_ATTR_LOC_RELOC
                else -> run {
                    // Strips an optional "MachoSectionAttributes" prefix and its parentheses, so
                    // "MachoSectionAttributes(0x400)" and "0x400" both parse. removeSurrounding
                    // strips only when both parentheses are present.
                    val hex = name.removePrefix("MachoSectionAttributes").removeSurrounding("(", ")")
                    if (hex.startsWith("0x")) {
                        // The digits after "0x" are parsed in base 16. Invalid digits, as in
                        // "0xZZ", make toUInt throw NumberFormatException.
                        MachoSectionAttributes(hex.removePrefix("0x").toUInt(16))
                    } else {
                        throw IllegalArgumentException("Invalid MachoSectionAttributes value: should be a known value or a hex number(with \"0x\" prefix)")
                    }
                }
            }
        }
    }
}
