/*
 * Represents Mach-O header flags as a 32-bit mask that also acts as a read-only set whose elements
 * are single-bit MachoFlags values. The companion builds one named value per bit from Constants
 * and maps names or hex text back to values. toString, the iterator and size all work directly on
 * the bits of value. The Serializer writes each set bit as one string and reads back names, hex
 * strings or plain numbers, OR-ing them into one mask. A new bit needs a constant, a companion
 * value, entries in both name tables and a toString branch, or it is written and read only as hex.
 */
package space.cyrotix.executables.macho

import kotlin.jvm.JvmInline
import kotlin.jvm.JvmStatic
import kotlin.text.HexFormat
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
 * Mach-O header flags, a read-only set of single-bit flags backed by an Int.
 */
@Serializable(with = MachoFlags.Serializer::class)
@Suppress("MemberVisibilityCanBePrivate", "UnusedReceiverParameter")
@JvmInline
value class MachoFlags(
    val value: Int
) : Set<MachoFlags> {
    /**
     * Each named value holds exactly one bit; ZERO is the empty set and the starting value the
     * Serializer ORs decoded flags into.
     */
    companion object {
        val ZERO: MachoFlags = MachoFlags(0)
        val MH_NOUNDEFS: MachoFlags = MachoFlags(Constants.MH_NOUNDEFS)
        val MH_INCRLINK: MachoFlags = MachoFlags(Constants.MH_INCRLINK)
        val MH_DYLDLINK: MachoFlags = MachoFlags(Constants.MH_DYLDLINK)
        val MH_BINDATLOAD: MachoFlags = MachoFlags(Constants.MH_BINDATLOAD)
        val MH_PREBOUND: MachoFlags = MachoFlags(Constants.MH_PREBOUND)
        val MH_SPLIT_SEGS: MachoFlags = MachoFlags(Constants.MH_SPLIT_SEGS)
        val MH_LAZY_INIT: MachoFlags = MachoFlags(Constants.MH_LAZY_INIT)
        val MH_TWOLEVEL: MachoFlags = MachoFlags(Constants.MH_TWOLEVEL)
        val MH_FORCE_FLAT: MachoFlags = MachoFlags(Constants.MH_FORCE_FLAT)
        val MH_NOMULTIDEFS: MachoFlags = MachoFlags(Constants.MH_NOMULTIDEFS)
        val MH_NOFIXPREBINDING: MachoFlags = MachoFlags(Constants.MH_NOFIXPREBINDING)
        val MH_PREBINDABLE: MachoFlags = MachoFlags(Constants.MH_PREBINDABLE)
        val MH_ALLMODSBOUND: MachoFlags = MachoFlags(Constants.MH_ALLMODSBOUND)
        val MH_SUBSECTIONS_VIA_SYMBOLS: MachoFlags = MachoFlags(Constants.MH_SUBSECTIONS_VIA_SYMBOLS)
        val MH_CANONICAL: MachoFlags = MachoFlags(Constants.MH_CANONICAL)
        val MH_WEAK_DEFINES: MachoFlags = MachoFlags(Constants.MH_WEAK_DEFINES)
        val MH_BINDS_TO_WEAK: MachoFlags = MachoFlags(Constants.MH_BINDS_TO_WEAK)
        val MH_ALLOW_STACK_EXECUTION: MachoFlags = MachoFlags(Constants.MH_ALLOW_STACK_EXECUTION)
        val MH_ROOT_SAFE: MachoFlags = MachoFlags(Constants.MH_ROOT_SAFE)
        val MH_SETUID_SAFE: MachoFlags = MachoFlags(Constants.MH_SETUID_SAFE)
        val MH_NO_REEXPORTED_DYLIBS: MachoFlags = MachoFlags(Constants.MH_NO_REEXPORTED_DYLIBS)
        val MH_PIE: MachoFlags = MachoFlags(Constants.MH_PIE)
        val MH_DEAD_STRIPPABLE_DYLIB: MachoFlags = MachoFlags(Constants.MH_DEAD_STRIPPABLE_DYLIB)
        val MH_HAS_TLV_DESCRIPTORS: MachoFlags = MachoFlags(Constants.MH_HAS_TLV_DESCRIPTORS)
        val MH_NO_HEAP_EXECUTION: MachoFlags = MachoFlags(Constants.MH_NO_HEAP_EXECUTION)
        val MH_APP_EXTENSION_SAFE: MachoFlags = MachoFlags(Constants.MH_APP_EXTENSION_SAFE)
        val MH_NLIST_OUTOFSYNC_WITH_DYLDINFO: MachoFlags = MachoFlags(Constants.MH_NLIST_OUTOFSYNC_WITH_DYLDINFO)
        val MH_SIM_SUPPORT: MachoFlags = MachoFlags(Constants.MH_SIM_SUPPORT)
        /**
         * MH_DYLIB_IN_CACHE holds the sign bit, so its value is negative when read as an Int.
         */
        val MH_DYLIB_IN_CACHE: MachoFlags = MachoFlags(Constants.MH_DYLIB_IN_CACHE)

        /**
         * Accepts a known flag name, or a hex number with "0x" prefix, optionally wrapped as "MachoFlags(...)".
         */
        @JvmStatic
        fun valueOf(name: String): MachoFlags = when (name) {
            "MH_NOUNDEFS" -> MH_NOUNDEFS
            "MH_INCRLINK" -> MH_INCRLINK
            "MH_DYLDLINK" -> MH_DYLDLINK
            "MH_BINDATLOAD" -> MH_BINDATLOAD
            "MH_PREBOUND" -> MH_PREBOUND
            "MH_SPLIT_SEGS" -> MH_SPLIT_SEGS
            "MH_LAZY_INIT" -> MH_LAZY_INIT
            "MH_TWOLEVEL" -> MH_TWOLEVEL
            "MH_FORCE_FLAT" -> MH_FORCE_FLAT
            "MH_NOMULTIDEFS" -> MH_NOMULTIDEFS
            "MH_NOFIXPREBINDING" -> MH_NOFIXPREBINDING
            "MH_PREBINDABLE" -> MH_PREBINDABLE
            "MH_ALLMODSBOUND" -> MH_ALLMODSBOUND
            "MH_SUBSECTIONS_VIA_SYMBOLS" -> MH_SUBSECTIONS_VIA_SYMBOLS
            "MH_CANONICAL" -> MH_CANONICAL
            "MH_WEAK_DEFINES" -> MH_WEAK_DEFINES
            "MH_BINDS_TO_WEAK" -> MH_BINDS_TO_WEAK
            "MH_ALLOW_STACK_EXECUTION" -> MH_ALLOW_STACK_EXECUTION
            "MH_ROOT_SAFE" -> MH_ROOT_SAFE
            "MH_SETUID_SAFE" -> MH_SETUID_SAFE
            "MH_NO_REEXPORTED_DYLIBS" -> MH_NO_REEXPORTED_DYLIBS
            "MH_PIE" -> MH_PIE
            "MH_DEAD_STRIPPABLE_DYLIB" -> MH_DEAD_STRIPPABLE_DYLIB
            "MH_HAS_TLV_DESCRIPTORS" -> MH_HAS_TLV_DESCRIPTORS
            "MH_NO_HEAP_EXECUTION" -> MH_NO_HEAP_EXECUTION
            "MH_APP_EXTENSION_SAFE" -> MH_APP_EXTENSION_SAFE
            "MH_NLIST_OUTOFSYNC_WITH_DYLDINFO" -> MH_NLIST_OUTOFSYNC_WITH_DYLDINFO
            "MH_SIM_SUPPORT" -> MH_SIM_SUPPORT
            "MH_DYLIB_IN_CACHE" -> MH_DYLIB_IN_CACHE
            else -> run {
                // Strips an optional wrapper: "MachoFlags(0x10)" becomes "(0x10)" and then "0x10".
                // A bare "0x10" passes unchanged, and "MachoFlags0x10" without parentheses also
                // reduces to "0x10".
                val hex = name.removePrefix("MachoFlags").removeSurrounding("(", ")")
                // Any other text fails here with IllegalArgumentException, which the Serializer
                // turns into a SerializationException. This includes a lowercase flag name or a
                // joined string such as "MH_PIE | MH_NOUNDEFS".
                require(hex.startsWith("0x")) { "Invalid MachoFlags value: should be a known value or a hex number(with \"0x\" prefix)" }
                // The digits are parsed as an unsigned base-16 number, so "0x80000000" fits. "0x"
                // with no digits, non-hex characters or more than 32 bits make toUInt throw
                // NumberFormatException. Example: "0x10000000" yields a bit that has no name.
                MachoFlags(hex.removePrefix("0x").toUInt(16))
            }
        }

        /**
         * Matches only the exact flag names. Unlike valueOf, it returns null for anything else,
         * including hex text, instead of throwing.
         */
        @JvmStatic
        fun valueOfOrNull(name: String): MachoFlags? {
            return when (name) {
                "MH_NOUNDEFS" -> MH_NOUNDEFS
                "MH_INCRLINK" -> MH_INCRLINK
                "MH_DYLDLINK" -> MH_DYLDLINK
                "MH_BINDATLOAD" -> MH_BINDATLOAD
                "MH_PREBOUND" -> MH_PREBOUND
                "MH_SPLIT_SEGS" -> MH_SPLIT_SEGS
                "MH_LAZY_INIT" -> MH_LAZY_INIT
                "MH_TWOLEVEL" -> MH_TWOLEVEL
                "MH_FORCE_FLAT" -> MH_FORCE_FLAT
                "MH_NOMULTIDEFS" -> MH_NOMULTIDEFS
                "MH_NOFIXPREBINDING" -> MH_NOFIXPREBINDING
                "MH_PREBINDABLE" -> MH_PREBINDABLE
                "MH_ALLMODSBOUND" -> MH_ALLMODSBOUND
                "MH_SUBSECTIONS_VIA_SYMBOLS" -> MH_SUBSECTIONS_VIA_SYMBOLS
                "MH_CANONICAL" -> MH_CANONICAL
                "MH_WEAK_DEFINES" -> MH_WEAK_DEFINES
                "MH_BINDS_TO_WEAK" -> MH_BINDS_TO_WEAK
                "MH_ALLOW_STACK_EXECUTION" -> MH_ALLOW_STACK_EXECUTION
                "MH_ROOT_SAFE" -> MH_ROOT_SAFE
                "MH_SETUID_SAFE" -> MH_SETUID_SAFE
                "MH_NO_REEXPORTED_DYLIBS" -> MH_NO_REEXPORTED_DYLIBS
                "MH_PIE" -> MH_PIE
                "MH_DEAD_STRIPPABLE_DYLIB" -> MH_DEAD_STRIPPABLE_DYLIB
                "MH_HAS_TLV_DESCRIPTORS" -> MH_HAS_TLV_DESCRIPTORS
                "MH_NO_HEAP_EXECUTION" -> MH_NO_HEAP_EXECUTION
                "MH_APP_EXTENSION_SAFE" -> MH_APP_EXTENSION_SAFE
                "MH_NLIST_OUTOFSYNC_WITH_DYLDINFO" -> MH_NLIST_OUTOFSYNC_WITH_DYLDINFO
                "MH_SIM_SUPPORT" -> MH_SIM_SUPPORT
                "MH_DYLIB_IN_CACHE" -> MH_DYLIB_IN_CACHE
                else -> null
            }
        }
    }

    /**
     * The flag values as compile-time Ints, needed because when-branches in toString compare
     * against constants on the raw Int; the companion values are built from them.
     */
    object Constants {

        /**
         * Each constant is a distinct single bit, so every element the iterator yields equals at
         * most one of them. The bits 0x10000000, 0x20000000 and 0x40000000 have no constant and
         * print as hex.
         */
        const val MH_NOUNDEFS: Int = 0x1
        const val MH_INCRLINK: Int = 0x2
        const val MH_DYLDLINK: Int = 0x4
        const val MH_BINDATLOAD: Int = 0x8
        const val MH_PREBOUND: Int = 0x10
        const val MH_SPLIT_SEGS: Int = 0x20
        const val MH_LAZY_INIT: Int = 0x40
        const val MH_TWOLEVEL: Int = 0x80
        const val MH_FORCE_FLAT: Int = 0x100
        const val MH_NOMULTIDEFS: Int = 0x200
        const val MH_NOFIXPREBINDING: Int = 0x400
        const val MH_PREBINDABLE: Int = 0x800
        const val MH_ALLMODSBOUND: Int = 0x1000
        const val MH_SUBSECTIONS_VIA_SYMBOLS: Int = 0x2000
        const val MH_CANONICAL: Int = 0x4000
        const val MH_WEAK_DEFINES: Int = 0x8000
        const val MH_BINDS_TO_WEAK: Int = 0x10000
        const val MH_ALLOW_STACK_EXECUTION: Int = 0x20000
        const val MH_ROOT_SAFE: Int = 0x40000
        const val MH_SETUID_SAFE: Int = 0x80000
        const val MH_NO_REEXPORTED_DYLIBS: Int = 0x100000
        const val MH_PIE: Int = 0x200000
        const val MH_DEAD_STRIPPABLE_DYLIB: Int = 0x400000
        const val MH_HAS_TLV_DESCRIPTORS: Int = 0x800000
        const val MH_NO_HEAP_EXECUTION: Int = 0x1000000
        const val MH_APP_EXTENSION_SAFE: Int = 0x2000000
        const val MH_NLIST_OUTOFSYNC_WITH_DYLDINFO: Int = 0x4000000
        const val MH_SIM_SUPPORT: Int = 0x08000000
        /**
         * The literal 0x80000000 is a Long because it exceeds Int.MAX_VALUE. toInt keeps the same
         * 32 bits, giving Int.MIN_VALUE.
         */
        const val MH_DYLIB_IN_CACHE: Int = 0x80000000.toInt()
    }

    /**
     * A single flag is shown by its name (or as hex if unknown), several flags are joined with " | ".
     */
    @OptIn(ExperimentalStdlibApi::class)
    override fun toString(): String {
        // Only a single-bit value can match one of the when branches; every zero or multi-bit
        // value goes to the join below.
        if (size == 1) {
            // An unknown single bit prints as "0x" plus the hex of the unsigned value. For
            // example, 0x10000000 gives "0x10000000", which valueOf accepts back.
            return when (value) {
                Constants.MH_NOUNDEFS -> "MH_NOUNDEFS"
                Constants.MH_INCRLINK -> "MH_INCRLINK"
                Constants.MH_DYLDLINK -> "MH_DYLDLINK"
                Constants.MH_BINDATLOAD -> "MH_BINDATLOAD"
                Constants.MH_PREBOUND -> "MH_PREBOUND"
                Constants.MH_SPLIT_SEGS -> "MH_SPLIT_SEGS"
                Constants.MH_LAZY_INIT -> "MH_LAZY_INIT"
                Constants.MH_TWOLEVEL -> "MH_TWOLEVEL"
                Constants.MH_FORCE_FLAT -> "MH_FORCE_FLAT"
                Constants.MH_NOMULTIDEFS -> "MH_NOMULTIDEFS"
                Constants.MH_NOFIXPREBINDING -> "MH_NOFIXPREBINDING"
                Constants.MH_PREBINDABLE -> "MH_PREBINDABLE"
                Constants.MH_ALLMODSBOUND -> "MH_ALLMODSBOUND"
                Constants.MH_SUBSECTIONS_VIA_SYMBOLS -> "MH_SUBSECTIONS_VIA_SYMBOLS"
                Constants.MH_CANONICAL -> "MH_CANONICAL"
                Constants.MH_WEAK_DEFINES -> "MH_WEAK_DEFINES"
                Constants.MH_BINDS_TO_WEAK -> "MH_BINDS_TO_WEAK"
                Constants.MH_ALLOW_STACK_EXECUTION -> "MH_ALLOW_STACK_EXECUTION"
                Constants.MH_ROOT_SAFE -> "MH_ROOT_SAFE"
                Constants.MH_SETUID_SAFE -> "MH_SETUID_SAFE"
                Constants.MH_NO_REEXPORTED_DYLIBS -> "MH_NO_REEXPORTED_DYLIBS"
                Constants.MH_PIE -> "MH_PIE"
                Constants.MH_DEAD_STRIPPABLE_DYLIB -> "MH_DEAD_STRIPPABLE_DYLIB"
                Constants.MH_HAS_TLV_DESCRIPTORS -> "MH_HAS_TLV_DESCRIPTORS"
                Constants.MH_NO_HEAP_EXECUTION -> "MH_NO_HEAP_EXECUTION"
                Constants.MH_APP_EXTENSION_SAFE -> "MH_APP_EXTENSION_SAFE"
                Constants.MH_NLIST_OUTOFSYNC_WITH_DYLDINFO -> "MH_NLIST_OUTOFSYNC_WITH_DYLDINFO"
                Constants.MH_SIM_SUPPORT -> "MH_SIM_SUPPORT"
                Constants.MH_DYLIB_IN_CACHE -> "MH_DYLIB_IN_CACHE"
                else -> "0x" + value.toUInt().toHexString(HexFormat.Default)
            }
        }
        // The iterator yields single bits from lowest to highest, and each one prints through the
        // size == 1 branch. So 0x5 prints as "MH_NOUNDEFS | MH_DYLDLINK", while ZERO yields no
        // elements and joins to an empty string.
        return joinToString(" | ")
    }

    /**
     * Counts set bits, so 0x5 has size 2 and the sign bit of MH_DYLIB_IN_CACHE counts as one
     * element.
     */
    override val size: Int get() = value.countOneBits()

    /**
     * Bitwise OR, so adding a flag that is already set leaves the value unchanged; nothing in this
     * type clears bits.
     */
    infix operator fun plus(bit: MachoFlags): MachoFlags = MachoFlags(value or bit.value)

    /**
     * Alias of plus, so it can be written infix, as in MH_PIE or MH_NOUNDEFS.
     */
    infix fun or(bit: MachoFlags): MachoFlags = plus(bit)

    /**
     * Each call starts a new iterator whose own Int starts from value, so iterating never changes
     * this MachoFlags and separate iterations do not interfere.
     */
    override fun iterator(): Iterator<MachoFlags> {
        class FlagIterator(
            var remaining: Int
        ) : Iterator<MachoFlags> {
            /**
             * Iteration ends once every set bit has been cleared from remaining.
             */
            override fun hasNext(): Boolean = remaining != 0

            override fun next(): MachoFlags {
                // isolate the lowest set bit and clear it
                val bit = remaining and -remaining
                // Worked example for 0x6: 6 and -6 gives 2, and 6 xor 2 leaves 4; the next call
                // yields 4 and leaves 0. For Int.MIN_VALUE, negation returns the same value, so
                // the sign bit is still isolated and is yielded last.
                remaining = remaining xor bit
                return MachoFlags(bit)
            }
        }
        return FlagIterator(value)
    }

    /**
     * True only for ZERO.
     */
    override fun isEmpty(): Boolean = value == 0

    override fun containsAll(elements: Collection<MachoFlags>): Boolean {
        // When the argument is itself a MachoFlags, one mask test replaces iterating over its
        // bits.
        if (elements is MachoFlags) return contains(elements)
        // An empty collection makes all return true.
        return elements.all {
            (value and it.value) == it.value
        }
    }

    /**
     * Tests whether every bit of element is set, so contains(ZERO) is always true and a multi-bit
     * element matches only when all its bits are present. For example, 0x5 contains 0x1 and 0x5
     * but not 0x3.
     */
    override infix fun contains(element: MachoFlags): Boolean = (value and element.value) == element.value
    override fun hashCode(): Int = value.hashCode()
    /**
     * Equality and hashCode depend only on value; an object is equal only if it is a MachoFlags
     * holding the same Int.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is MachoFlags) return false
        return value == other.value
    }

    /**
     * Encodes a mask as a list of strings, one per set bit. Decodes JSON arrays, single JSON
     * values or generic string lists back into one mask.
     */
    object Serializer : KSerializer<MachoFlags> {
        /**
         * Describes the data as a list of strings; serialize and the non-JSON branch of
         * deserialize both use it as the collection descriptor.
         */
        override val descriptor: SerialDescriptor get() = serialDescriptor<List<String>>()

        override fun deserialize(decoder: Decoder): MachoFlags {
            // Decoded flags are ORed into acc starting from ZERO, so an empty list decodes to ZERO
            // and duplicate entries add nothing.
            var acc = ZERO
            try {
                // JSON input gets its own path so that numbers and a lone unwrapped value are also
                // accepted; other formats are read only as a list of strings.
                if (decoder is JsonDecoder) {
                    when (val e = decoder.decodeJsonElement()) {
                        is JsonArray -> {
                            // Each element may be a string, parsed by valueOf, or a number taken
                            // as a raw mask. For example, ["MH_PIE", 1] gives 0x200001.
                            for (it in e) {
                                val p = it.jsonPrimitive
                                acc = acc plus if (p.isString) {
                                    valueOf(p.content)
                                } else {
                                    // toUInt on the Long keeps only its low 32 bits, so 4294967297
                                    // decodes the same as 1.
                                    MachoFlags(p.long.toUInt())
                                }
                            }
                            return acc
                        }

                        else -> {
                            // A lone string or number decodes to that one value. A hex string such
                            // as "0x5" can still carry several bits at once.
                            val p = e.jsonPrimitive
                            return if (p.isString) {
                                valueOf(p.content)
                            } else {
                                MachoFlags(p.long.toUInt())
                            }
                        }
                    }
                } else {
                    val dec = decoder.beginStructure(descriptor)
                    while (true) {
                        val i = dec.decodeElementIndex(descriptor)
                        if (i == CompositeDecoder.DECODE_DONE) break
                        // Every element is read as a string and parsed with valueOf, so the hex
                        // strings serialize writes for unnamed bits decode back to the same bit.
                        val s = dec.decodeStringElement(descriptor, i)
                        acc = acc plus valueOf(s)
                    }
                    // endStructure is called only after DECODE_DONE, once every element has been
                    // read.
                    dec.endStructure(descriptor)
                    return acc
                }
            } catch (e: Exception) {
                // Failures from require and from toUInt become a SerializationException that keeps
                // the original message. Any other exception type is rethrown unchanged.
                if (e is IllegalArgumentException || e is NumberFormatException) {
                    throw SerializationException("Deserialize JSON value failed: ${e.message}")
                } else {
                    throw e
                }
            }
        }

        override fun serialize(encoder: Encoder, value: MachoFlags) {
            // The declared size is the count of set bits, which matches the number of elements
            // written below.
            val enc = encoder.beginCollection(descriptor, value.size)
            for ((i, flag) in value.withIndex()) {
                // Each flag here is one bit, so toString yields a single name or a "0x" hex
                // string, never a joined one, and valueOf can read it back.
                enc.encodeStringElement(descriptor, i, flag.toString())
            }
            // The collection opened by beginCollection is closed through endStructure.
            enc.endStructure(descriptor)
        }
    }
}
