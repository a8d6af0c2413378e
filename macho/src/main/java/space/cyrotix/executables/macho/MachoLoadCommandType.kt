/*
 * Wraps a Mach-O load command code as an unsigned 32-bit value, with named constants for the known
 * codes and conversion between codes and their names. toString and valueOfOrNull are matching
 * tables: each known code prints as its name and each name parses back to that code. Any other
 * code prints as "0x" followed by hex digits, which valueOf reads back. The Serializer writes that
 * text form and reads either the text form or, from JSON, a plain number. The raw numbers live as
 * Int in Constants and are turned into UInt once in the companion, so codes with the high bit set
 * stay positive and sort above the others.
 */
package space.cyrotix.executables.macho

import kotlin.jvm.JvmInline
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Holds the raw 32-bit command code. Equality, when-matching and ordering all use only this value,
 * so two instances with the same code are interchangeable whether they were built from a constant,
 * a name or a number.
 */
@JvmInline
@Serializable(with = MachoLoadCommandType.Serializer::class)
value class MachoLoadCommandType(val value: UInt) : Comparable<MachoLoadCommandType> {
    /**
     * Maps values to and from text, e.g. LC_MAIN to "LC_MAIN" and back, or an unnamed code 0x40 to
     * "0x" plus its hex digits and back. JSON input may also give the code as a bare number.
     */
    object Serializer : KSerializer<MachoLoadCommandType> {
        /**
         * Describes the value as a string because serialize always writes a string. The JSON
         * number form that deserialize also accepts is not reflected in this descriptor.
         */
        override val descriptor: SerialDescriptor
            get() = String.serializer().descriptor

        /**
         * Any IllegalArgumentException raised while parsing, NumberFormatException included, is
         * rethrown as SerializationException with the original as its cause. Every other exception
         * passes through unchanged.
         */
        override fun deserialize(decoder: Decoder): MachoLoadCommandType {
            return try {
                if (decoder is JsonDecoder) {
                    // Reads the whole element first, so the branch below can choose by its shape,
                    // string versus number, instead of committing to one decode call.
                    val jsonElement = decoder.decodeJsonElement().jsonPrimitive
                    // Quoted strings go to name parsing. So do primitives that are not integers,
                    // such as 1.5 or null, which then fail there. A quoted "12" also fails,
                    // because valueOf only takes names or "0x" hex, while the bare number 12 takes
                    // the numeric path.
                    if (jsonElement.isString || jsonElement.longOrNull == null) return valueOf(jsonElement.content)
                    // longOrNull was checked non-null on the line above, so this assertion cannot
                    // throw.
                    val value = jsonElement.longOrNull!!
                    // Long.toUInt keeps only the low 32 bits, so 2147483688 gives LC_MAIN, -1
                    // gives 0xffffffff and 4294967297 gives 1.
                    return MachoLoadCommandType(value.toUInt())
                }
                // Formats other than JSON only have the string form, so the input must be a known
                // name or "0x" hex.
                valueOf(decoder.decodeString())
            } catch (e: Exception) {
                if (e is IllegalArgumentException || e is NumberFormatException) {
                    throw SerializationException("Invalid MachoLoadCommandType value: ${e.message}", e)
                }
                throw e
            }
        }

        /**
         * Writes the name for known codes and hex text otherwise, which is exactly what valueOf
         * accepts, so anything written here reads back to the same code.
         */
        override fun serialize(encoder: Encoder, value: MachoLoadCommandType) {
            encoder.encodeString(value.toString())
        }
    }
    /**
     * Compares as unsigned, so high-bit codes such as LC_MAIN (0x80000028) sort after
     * LC_BUILD_VERSION (0x32). A signed comparison of the Int constants would put them first.
     */
    override fun compareTo(other: MachoLoadCommandType): Int {
        return value.compareTo(other.value)
    }

    /**
     * All codes in Constants are distinct, so at most one branch matches. A code with no branch
     * falls to the hex form: for example 0x18 without the high bit, since only 0x80000018 is
     * named.
     */
    override fun toString(): String {
        return when (this) {
            LC_SEGMENT -> "LC_SEGMENT"
            LC_SYMTAB -> "LC_SYMTAB"
            LC_SYMSEG -> "LC_SYMSEG"
            LC_THREAD -> "LC_THREAD"
            LC_UNIXTHREAD -> "LC_UNIXTHREAD"
            LC_LOADFVMLIB -> "LC_LOADFVMLIB"
            LC_IDFVMLIB -> "LC_IDFVMLIB"
            LC_IDENT -> "LC_IDENT"
            LC_FVMFILE -> "LC_FVMFILE"
            LC_PREPAGE -> "LC_PREPAGE"
            LC_DYSYMTAB -> "LC_DYSYMTAB"
            LC_LOAD_DYLIB -> "LC_LOAD_DYLIB"
            LC_ID_DYLIB -> "LC_ID_DYLIB"
            LC_LOAD_DYLINKER -> "LC_LOAD_DYLINKER"
            LC_ID_DYLINKER -> "LC_ID_DYLINKER"
            LC_PREBOUND_DYLIB -> "LC_PREBOUND_DYLIB"
            LC_ROUTINES -> "LC_ROUTINES"
            LC_SUB_FRAMEWORK -> "LC_SUB_FRAMEWORK"
            LC_SUB_UMBRELLA -> "LC_SUB_UMBRELLA"
            LC_SUB_CLIENT -> "LC_SUB_CLIENT"
            LC_SUB_LIBRARY -> "LC_SUB_LIBRARY"
            LC_TWOLEVEL_HINTS -> "LC_TWOLEVEL_HINTS"
            LC_PREBIND_CKSUM -> "LC_PREBIND_CKSUM"
            LC_LOAD_WEAK_DYLIB -> "LC_LOAD_WEAK_DYLIB"
            LC_SEGMENT_64 -> "LC_SEGMENT_64"
            LC_ROUTINES_64 -> "LC_ROUTINES_64"
            LC_UUID -> "LC_UUID"
            LC_RPATH -> "LC_RPATH"
            LC_CODE_SIGNATURE -> "LC_CODE_SIGNATURE"
            LC_SEGMENT_SPLIT_INFO -> "LC_SEGMENT_SPLIT_INFO"
            LC_REEXPORT_DYLIB -> "LC_REEXPORT_DYLIB"
            LC_LAZY_LOAD_DYLIB -> "LC_LAZY_LOAD_DYLIB"
            LC_ENCRYPTION_INFO -> "LC_ENCRYPTION_INFO"
            LC_DYLD_INFO -> "LC_DYLD_INFO"
            LC_DYLD_INFO_ONLY -> "LC_DYLD_INFO_ONLY"
            LC_LOAD_UPWARD_DYLIB -> "LC_LOAD_UPWARD_DYLIB"
            LC_VERSION_MIN_MACOSX -> "LC_VERSION_MIN_MACOSX"
            LC_VERSION_MIN_IPHONEOS -> "LC_VERSION_MIN_IPHONEOS"
            LC_FUNCTION_STARTS -> "LC_FUNCTION_STARTS"
            LC_DYLD_ENVIRONMENT -> "LC_DYLD_ENVIRONMENT"
            LC_MAIN -> "LC_MAIN"
            LC_DATA_IN_CODE -> "LC_DATA_IN_CODE"
            LC_SOURCE_VERSION -> "LC_SOURCE_VERSION"
            LC_DYLIB_CODE_SIGN_DRS -> "LC_DYLIB_CODE_SIGN_DRS"
            LC_ENCRYPTION_INFO_64 -> "LC_ENCRYPTION_INFO_64"
            LC_LINKER_OPTION -> "LC_LINKER_OPTION"
            LC_LINKER_OPTIMIZATION_HINT -> "LC_LINKER_OPTIMIZATION_HINT"
            LC_VERSION_MIN_TVOS -> "LC_VERSION_MIN_TVOS"
            LC_VERSION_MIN_WATCHOS -> "LC_VERSION_MIN_WATCHOS"
            LC_NOTE -> "LC_NOTE"
            LC_BUILD_VERSION -> "LC_BUILD_VERSION"
            LC_DYLD_EXPORTS_TRIE -> "LC_DYLD_EXPORTS_TRIE"
            LC_DYLD_CHAINED_FIXUPS -> "LC_DYLD_CHAINED_FIXUPS"
            LC_FILESET_ENTRY -> "LC_FILESET_ENTRY"
            else -> "0x${value.toHexString()}"
        }
    }

    /**
     * Holds name lookup and one instance per known code. Adding a code means adding it to
     * Constants, to the vals here, and to both the toString and valueOfOrNull tables, or the name
     * and hex forms stop round-tripping.
     */
    companion object {
        /**
         * Matches names exactly and case-sensitively and returns null for anything else, including
         * hex text. This list must stay in step with toString so that each printed name parses
         * back.
         */
        fun valueOfOrNull(name: String): MachoLoadCommandType? = when (name) {
            "LC_SEGMENT" -> LC_SEGMENT
            "LC_SYMTAB" -> LC_SYMTAB
            "LC_SYMSEG" -> LC_SYMSEG
            "LC_THREAD" -> LC_THREAD
            "LC_UNIXTHREAD" -> LC_UNIXTHREAD
            "LC_LOADFVMLIB" -> LC_LOADFVMLIB
            "LC_IDFVMLIB" -> LC_IDFVMLIB
            "LC_IDENT" -> LC_IDENT
            "LC_FVMFILE" -> LC_FVMFILE
            "LC_PREPAGE" -> LC_PREPAGE
            "LC_DYSYMTAB" -> LC_DYSYMTAB
            "LC_LOAD_DYLIB" -> LC_LOAD_DYLIB
            "LC_ID_DYLIB" -> LC_ID_DYLIB
            "LC_LOAD_DYLINKER" -> LC_LOAD_DYLINKER
            "LC_ID_DYLINKER" -> LC_ID_DYLINKER
            "LC_PREBOUND_DYLIB" -> LC_PREBOUND_DYLIB
            "LC_ROUTINES" -> LC_ROUTINES
            "LC_SUB_FRAMEWORK" -> LC_SUB_FRAMEWORK
            "LC_SUB_UMBRELLA" -> LC_SUB_UMBRELLA
            "LC_SUB_CLIENT" -> LC_SUB_CLIENT
            "LC_SUB_LIBRARY" -> LC_SUB_LIBRARY
            "LC_TWOLEVEL_HINTS" -> LC_TWOLEVEL_HINTS
            "LC_PREBIND_CKSUM" -> LC_PREBIND_CKSUM
            "LC_LOAD_WEAK_DYLIB" -> LC_LOAD_WEAK_DYLIB
            "LC_SEGMENT_64" -> LC_SEGMENT_64
            "LC_ROUTINES_64" -> LC_ROUTINES_64
            "LC_UUID" -> LC_UUID
            "LC_RPATH" -> LC_RPATH
            "LC_CODE_SIGNATURE" -> LC_CODE_SIGNATURE
            "LC_SEGMENT_SPLIT_INFO" -> LC_SEGMENT_SPLIT_INFO
            "LC_REEXPORT_DYLIB" -> LC_REEXPORT_DYLIB
            "LC_LAZY_LOAD_DYLIB" -> LC_LAZY_LOAD_DYLIB
            "LC_ENCRYPTION_INFO" -> LC_ENCRYPTION_INFO
            "LC_DYLD_INFO" -> LC_DYLD_INFO
            "LC_DYLD_INFO_ONLY" -> LC_DYLD_INFO_ONLY
            "LC_LOAD_UPWARD_DYLIB" -> LC_LOAD_UPWARD_DYLIB
            "LC_VERSION_MIN_MACOSX" -> LC_VERSION_MIN_MACOSX
            "LC_VERSION_MIN_IPHONEOS" -> LC_VERSION_MIN_IPHONEOS
            "LC_FUNCTION_STARTS" -> LC_FUNCTION_STARTS
            "LC_DYLD_ENVIRONMENT" -> LC_DYLD_ENVIRONMENT
            "LC_MAIN" -> LC_MAIN
            "LC_DATA_IN_CODE" -> LC_DATA_IN_CODE
            "LC_SOURCE_VERSION" -> LC_SOURCE_VERSION
            "LC_DYLIB_CODE_SIGN_DRS" -> LC_DYLIB_CODE_SIGN_DRS
            "LC_ENCRYPTION_INFO_64" -> LC_ENCRYPTION_INFO_64
            "LC_LINKER_OPTION" -> LC_LINKER_OPTION
            "LC_LINKER_OPTIMIZATION_HINT" -> LC_LINKER_OPTIMIZATION_HINT
            "LC_VERSION_MIN_TVOS" -> LC_VERSION_MIN_TVOS
            "LC_VERSION_MIN_WATCHOS" -> LC_VERSION_MIN_WATCHOS
            "LC_NOTE" -> LC_NOTE
            "LC_BUILD_VERSION" -> LC_BUILD_VERSION
            "LC_DYLD_EXPORTS_TRIE" -> LC_DYLD_EXPORTS_TRIE
            "LC_DYLD_CHAINED_FIXUPS" -> LC_DYLD_CHAINED_FIXUPS
            "LC_FILESET_ENTRY" -> LC_FILESET_ENTRY
            else -> null
        }

        /**
         * Throws IllegalArgumentException when the name is unknown and the remainder lacks the
         * "0x" prefix. toUInt throws NumberFormatException for bad hex digits, an empty digit
         * part, or a value wider than 32 bits.
         */
        fun valueOf(name: String): MachoLoadCommandType {
            return valueOfOrNull(name) ?: run {
                // Strips the class name and then one pair of parentheses, so
                // "MachoLoadCommandType(0x40)" and "0x40" both become "0x40". removeSurrounding
                // changes nothing unless both parentheses are present, so "(0x40" keeps its
                // parenthesis and is rejected by the next check.
                val valueStr =
                    name.removePrefix(MachoLoadCommandType::class.simpleName!!).removeSurrounding("(", ")")
                // The prefix check is case-sensitive, so "0X40" is rejected, and so is the decimal
                // "64".
                if (!valueStr.startsWith("0x"))
                    throw IllegalArgumentException("Invalid MachoLoadCommandType value: should be a known value or a hex number(with \"0x\" prefix)")
                // Parses the digits in base 16 straight into a UInt, e.g. "0x40" gives 64 and
                // "0x80000028" gives LC_MAIN without going through a negative Int. Leading zeros
                // are accepted.
                MachoLoadCommandType(valueStr.removePrefix("0x").toUInt(16))
            }
        }

        /**
         * toUInt keeps all 32 bits, so the constants with the 0x80000000 bit keep it.
         */
        val LC_SEGMENT = MachoLoadCommandType(Constants.LC_SEGMENT.toUInt())
        val LC_SYMTAB = MachoLoadCommandType(Constants.LC_SYMTAB.toUInt())
        val LC_SYMSEG = MachoLoadCommandType(Constants.LC_SYMSEG.toUInt())
        val LC_THREAD = MachoLoadCommandType(Constants.LC_THREAD.toUInt())
        val LC_UNIXTHREAD = MachoLoadCommandType(Constants.LC_UNIXTHREAD.toUInt())
        val LC_LOADFVMLIB = MachoLoadCommandType(Constants.LC_LOADFVMLIB.toUInt())
        val LC_IDFVMLIB = MachoLoadCommandType(Constants.LC_IDFVMLIB.toUInt())
        val LC_IDENT = MachoLoadCommandType(Constants.LC_IDENT.toUInt())
        val LC_FVMFILE = MachoLoadCommandType(Constants.LC_FVMFILE.toUInt())
        val LC_PREPAGE = MachoLoadCommandType(Constants.LC_PREPAGE.toUInt())
        val LC_DYSYMTAB = MachoLoadCommandType(Constants.LC_DYSYMTAB.toUInt())
        val LC_LOAD_DYLIB = MachoLoadCommandType(Constants.LC_LOAD_DYLIB.toUInt())
        val LC_ID_DYLIB = MachoLoadCommandType(Constants.LC_ID_DYLIB.toUInt())
        val LC_LOAD_DYLINKER = MachoLoadCommandType(Constants.LC_LOAD_DYLINKER.toUInt())
        val LC_ID_DYLINKER = MachoLoadCommandType(Constants.LC_ID_DYLINKER.toUInt())
        val LC_PREBOUND_DYLIB = MachoLoadCommandType(Constants.LC_PREBOUND_DYLIB.toUInt())
        val LC_ROUTINES = MachoLoadCommandType(Constants.LC_ROUTINES.toUInt())
        val LC_SUB_FRAMEWORK = MachoLoadCommandType(Constants.LC_SUB_FRAMEWORK.toUInt())
        val LC_SUB_UMBRELLA = MachoLoadCommandType(Constants.LC_SUB_UMBRELLA.toUInt())
        val LC_SUB_CLIENT = MachoLoadCommandType(Constants.LC_SUB_CLIENT.toUInt())
        val LC_SUB_LIBRARY = MachoLoadCommandType(Constants.LC_SUB_LIBRARY.toUInt())
        val LC_TWOLEVEL_HINTS = MachoLoadCommandType(Constants.LC_TWOLEVEL_HINTS.toUInt())
        val LC_PREBIND_CKSUM = MachoLoadCommandType(Constants.LC_PREBIND_CKSUM.toUInt())
        val LC_LOAD_WEAK_DYLIB = MachoLoadCommandType(Constants.LC_LOAD_WEAK_DYLIB.toUInt())
        val LC_SEGMENT_64 = MachoLoadCommandType(Constants.LC_SEGMENT_64.toUInt())
        val LC_ROUTINES_64 = MachoLoadCommandType(Constants.LC_ROUTINES_64.toUInt())
        val LC_UUID = MachoLoadCommandType(Constants.LC_UUID.toUInt())
        val LC_RPATH = MachoLoadCommandType(Constants.LC_RPATH.toUInt())
        val LC_CODE_SIGNATURE = MachoLoadCommandType(Constants.LC_CODE_SIGNATURE.toUInt())
        val LC_SEGMENT_SPLIT_INFO = MachoLoadCommandType(Constants.LC_SEGMENT_SPLIT_INFO.toUInt())
        val LC_REEXPORT_DYLIB = MachoLoadCommandType(Constants.LC_REEXPORT_DYLIB.toUInt())
        val LC_LAZY_LOAD_DYLIB = MachoLoadCommandType(Constants.LC_LAZY_LOAD_DYLIB.toUInt())
        val LC_ENCRYPTION_INFO = MachoLoadCommandType(Constants.LC_ENCRYPTION_INFO.toUInt())
        val LC_DYLD_INFO = MachoLoadCommandType(Constants.LC_DYLD_INFO.toUInt())
        val LC_DYLD_INFO_ONLY = MachoLoadCommandType(Constants.LC_DYLD_INFO_ONLY.toUInt())
        val LC_LOAD_UPWARD_DYLIB = MachoLoadCommandType(Constants.LC_LOAD_UPWARD_DYLIB.toUInt())
        val LC_VERSION_MIN_MACOSX = MachoLoadCommandType(Constants.LC_VERSION_MIN_MACOSX.toUInt())
        val LC_VERSION_MIN_IPHONEOS = MachoLoadCommandType(Constants.LC_VERSION_MIN_IPHONEOS.toUInt())
        val LC_FUNCTION_STARTS = MachoLoadCommandType(Constants.LC_FUNCTION_STARTS.toUInt())
        val LC_DYLD_ENVIRONMENT = MachoLoadCommandType(Constants.LC_DYLD_ENVIRONMENT.toUInt())
        val LC_MAIN = MachoLoadCommandType(Constants.LC_MAIN.toUInt())
        val LC_DATA_IN_CODE = MachoLoadCommandType(Constants.LC_DATA_IN_CODE.toUInt())
        val LC_SOURCE_VERSION = MachoLoadCommandType(Constants.LC_SOURCE_VERSION.toUInt())
        val LC_DYLIB_CODE_SIGN_DRS = MachoLoadCommandType(Constants.LC_DYLIB_CODE_SIGN_DRS.toUInt())
        val LC_ENCRYPTION_INFO_64 = MachoLoadCommandType(Constants.LC_ENCRYPTION_INFO_64.toUInt())
        val LC_LINKER_OPTION = MachoLoadCommandType(Constants.LC_LINKER_OPTION.toUInt())
        val LC_LINKER_OPTIMIZATION_HINT = MachoLoadCommandType(Constants.LC_LINKER_OPTIMIZATION_HINT.toUInt())
        val LC_VERSION_MIN_TVOS = MachoLoadCommandType(Constants.LC_VERSION_MIN_TVOS.toUInt())
        val LC_VERSION_MIN_WATCHOS = MachoLoadCommandType(Constants.LC_VERSION_MIN_WATCHOS.toUInt())
        val LC_NOTE = MachoLoadCommandType(Constants.LC_NOTE.toUInt())
        val LC_BUILD_VERSION = MachoLoadCommandType(Constants.LC_BUILD_VERSION.toUInt())
        val LC_DYLD_EXPORTS_TRIE = MachoLoadCommandType(Constants.LC_DYLD_EXPORTS_TRIE.toUInt())
        val LC_DYLD_CHAINED_FIXUPS = MachoLoadCommandType(Constants.LC_DYLD_CHAINED_FIXUPS.toUInt())
        val LC_FILESET_ENTRY = MachoLoadCommandType(Constants.LC_FILESET_ENTRY.toUInt())
    }


    /**
     * Raw codes as Int, so they can be const val. Codes above Int.MAX_VALUE are written as Long
     * literals and narrowed with toInt, which keeps the low 32 bits. For example, 0x80000028 is
     * -2147483608 here and becomes 2147483688 again after toUInt in the companion.
     */
    object Constants {
        const val LC_SEGMENT = 0x1                  // segment of this file to be mapped
        const val LC_SYMTAB = 0x2                   // link-edit stab symbol table info
        const val LC_SYMSEG = 0x3                   // link-edit gdb symbol table info (obsolete)
        const val LC_THREAD = 0x4                   // thread
        const val LC_UNIXTHREAD = 0x5               // unix thread (includes a stack)
        const val LC_LOADFVMLIB = 0x6               // load a specified fixed VM shared library
        const val LC_IDFVMLIB = 0x7                 // fixed VM shared library identification
        const val LC_IDENT = 0x8                    // object identification info (obsolete)
        const val LC_FVMFILE = 0x9                  // fixed VM file inclusion (internal use)
        const val LC_PREPAGE = 0xa                  // prepage command (internal use)
        const val LC_DYSYMTAB = 0xb                 // dynamic link-edit symbol table info
        const val LC_LOAD_DYLIB = 0xc               // load a dynamically linked shared library
        const val LC_ID_DYLIB = 0xd                 // dynamically linked shared lib ident
        const val LC_LOAD_DYLINKER = 0xe           // load a dynamic linker
        const val LC_ID_DYLINKER = 0xf             // dynamic linker identification
        const val LC_PREBOUND_DYLIB = 0x10            // modules prebound for a dynamically linked shared library
        const val LC_ROUTINES = 0x11                // image routines
        const val LC_SUB_FRAMEWORK = 0x12           // sub framework
        const val LC_SUB_UMBRELLA = 0x13            // sub umbrella
        const val LC_SUB_CLIENT = 0x14              // sub client
        const val LC_SUB_LIBRARY = 0x15             // sub library
        const val LC_TWOLEVEL_HINTS = 0x16            // two-level namespace lookup hints
        const val LC_PREBIND_CKSUM = 0x17            // prebind checksum
        /**
         * Like every 0x8000xxxx code in this object, this is negative as an Int. Compare or sort
         * through MachoLoadCommandType rather than through these raw constants, or it will order
         * before 0x1.
         */
        const val LC_LOAD_WEAK_DYLIB = 0x80000018.toInt() // load a dynamically linked shared library that is allowed to be missing (all symbols are weak imported).
        const val LC_SEGMENT_64 = 0x19               // 64-bit segment of this file to be mapped
        const val LC_ROUTINES_64 = 0x1a              // 64-bit image routines
        const val LC_UUID = 0x1b                     // the uuid
        const val LC_RPATH = 0x8000001c.toInt()      // runpath additions
        const val LC_CODE_SIGNATURE = 0x1d           // local of code signature
        const val LC_SEGMENT_SPLIT_INFO = 0x1e       // local of info to split segments
        const val LC_REEXPORT_DYLIB = 0x8000001f.toInt() // load and re-export dylib
        const val LC_LAZY_LOAD_DYLIB = 0x20           // delay load of dylib until first use
        const val LC_ENCRYPTION_INFO = 0x21           // encrypted segment information
        const val LC_DYLD_INFO = 0x22                 // compressed dyld information
        /**
         * Shares its low bits 0x22 with LC_DYLD_INFO and differs only in the high bit. The two are
         * therefore separate values with separate names in both lookup tables.
         */
        const val LC_DYLD_INFO_ONLY = 0x80000022.toInt() // compressed dyld information only
        const val LC_LOAD_UPWARD_DYLIB = 0x80000023.toInt() // load upward dylib
        const val LC_VERSION_MIN_MACOSX = 0x24        // build for MacOSX min OS version
        const val LC_VERSION_MIN_IPHONEOS = 0x25      // build for iPhoneOS min OS version
        const val LC_FUNCTION_STARTS = 0x26           // compressed table of function start addresses
        const val LC_DYLD_ENVIRONMENT = 0x27          // string for dyld to treat like environment variable
        const val LC_MAIN = 0x80000028.toInt()        // replacement for LC_UNIXTHREAD
        const val LC_DATA_IN_CODE = 0x29              // table of non-instructions in __text
        const val LC_SOURCE_VERSION = 0x2A            // source version used to build binary
        const val LC_DYLIB_CODE_SIGN_DRS = 0x2B       // Code signing DRs copied from linked dylibs
        const val LC_ENCRYPTION_INFO_64 = 0x2C        // 64-bit encrypted segment information
        const val LC_LINKER_OPTION = 0x2D             // linker options in MH_OBJECT files
        const val LC_LINKER_OPTIMIZATION_HINT = 0x2E  // optimization hints in MH_OBJECT files
        const val LC_VERSION_MIN_TVOS = 0x2F          // build for AppleTV min OS version
        const val LC_VERSION_MIN_WATCHOS = 0x30       // build for Watch min OS version
        const val LC_NOTE = 0x31                      // arbitrary data included within a Mach-O file
        const val LC_BUILD_VERSION = 0x32             // build for platform min OS version
        const val LC_DYLD_EXPORTS_TRIE = 0x80000033.toInt() // used with linkedit_data_command, payload is trie
        const val LC_DYLD_CHAINED_FIXUPS = 0x80000034.toInt() // used with linkedit_data_command
        /**
         * At 0x80000035, this is the largest code defined here, so compareTo places it after every
         * other named command.
         */
        const val LC_FILESET_ENTRY = 0x80000035.toInt()  // used with fileset_entry_command
    }
}
