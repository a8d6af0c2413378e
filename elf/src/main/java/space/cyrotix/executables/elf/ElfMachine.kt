/*
 * Wraps a 16-bit machine code in a value class that converts between raw numbers and symbolic
 * names and serializes either form. The named codes are Short constants in Constants. Each is
 * wrapped once as a companion property and matched by toString and by both parsing functions, so a
 * new code must be added in each of those places to round-trip. toString gives the name for a
 * known code and a "0x" hex string otherwise. valueOf reads either form, valueOfOrNull reads names
 * only, and the Serializer writes toString's text and reads it back through valueOf, also
 * accepting bare JSON integers.
 */
package space.cyrotix.executables.elf

import kotlin.jvm.JvmInline
import kotlin.text.toHexString
import kotlin.text.toUShort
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

/**
 * As a value class it is usually held at runtime as its bare Short, and equality compares that
 * Short, so ElfMachine(Constants.X86_64) == X86_64 holds.
 */
@JvmInline
@Serializable(with = ElfMachine.Serializer::class)
public value class ElfMachine(public val value: Short) : Comparable<ElfMachine> {
    override fun compareTo(other: ElfMachine): Int {
        // Comparing as unsigned makes a code stored as the Short -1 (0xffff) sort after ST200
        // (100) rather than before NONE (0).
        return value.toUShort().compareTo(other.value.toUShort())
    }

    /**
     * The name comes from an exact match against Constants. Any other code falls through to hex,
     * including unnamed numbers in the gaps such as 6 or 11 through 14.
     */
    public override fun toString(): String {
        // The fallback formats through UShort, whose hex form has a fixed width of four lowercase
        // digits. So 243 prints as 0x00f3 and -1 as 0xffff, and valueOf parses both back to the
        // same code.
        return when (value) {
            Constants.NONE -> "NONE"
            Constants.M32 -> "M32"
            Constants.SPARC -> "SPARC"
            Constants.I386 -> "I386"
            Constants.M68K -> "M68K"
            Constants.M88K -> "M88K"
            Constants.I860 -> "I860"
            Constants.MIPS -> "MIPS"
            Constants.S370 -> "S370"
            Constants.MIPS_RS3_LE -> "MIPS_RS3_LE"
            Constants.PARISC -> "PARISC"
            Constants.VPP500 -> "VPP500"
            Constants.SPARC32PLUS -> "SPARC32PLUS"
            Constants.I960 -> "I960"
            Constants.PPC -> "PPC"
            Constants.PPC64 -> "PPC64"
            Constants.S390 -> "S390"
            Constants.V800 -> "V800"
            Constants.FR20 -> "FR20"
            Constants.RH32 -> "RH32"
            Constants.RCE -> "RCE"
            Constants.ARM -> "ARM"
            Constants.ALPHA -> "ALPHA"
            Constants.SH -> "SH"
            Constants.SPARCV9 -> "SPARCV9"
            Constants.TRICORE -> "TRICORE"
            Constants.ARC -> "ARC"
            Constants.H8_300 -> "H8_300"
            Constants.H8_300H -> "H8_300H"
            Constants.H8S -> "H8S"
            Constants.H8_500 -> "H8_500"
            Constants.IA_64 -> "IA_64"
            Constants.MIPS_X -> "MIPS_X"
            Constants.COLDFIRE -> "COLDFIRE"
            Constants.M68HC12 -> "M68HC12"
            Constants.MMA -> "MMA"
            Constants.PCP -> "PCP"
            Constants.NCPU -> "NCPU"
            Constants.NDR1 -> "NDR1"
            Constants.STARCORE -> "STARCORE"
            Constants.ME16 -> "ME16"
            Constants.ST100 -> "ST100"
            Constants.TINYJ -> "TINYJ"
            Constants.X86_64 -> "X86_64"
            Constants.PDSP -> "PDSP"
            Constants.PDP10 -> "PDP10"
            Constants.PDP11 -> "PDP11"
            Constants.FX66 -> "FX66"
            Constants.ST9PLUS -> "ST9PLUS"
            Constants.ST7 -> "ST7"
            Constants.M68HC16 -> "M68HC16"
            Constants.M68HC11 -> "M68HC11"
            Constants.M68HC08 -> "M68HC08"
            Constants.M68HC05 -> "M68HC05"
            Constants.SVX -> "SVX"
            Constants.ST19 -> "ST19"
            Constants.VAX -> "VAX"
            Constants.CRIS -> "CRIS"
            Constants.JAVELIN -> "JAVELIN"
            Constants.FIREPATH -> "FIREPATH"
            Constants.ZSP -> "ZSP"
            Constants.MMIX -> "MMIX"
            Constants.HUANY -> "HUANY"
            Constants.PRISM -> "PRISM"
            Constants.AVR -> "AVR"
            Constants.FR30 -> "FR30"
            Constants.D10V -> "D10V"
            Constants.D30V -> "D30V"
            Constants.V850 -> "V850"
            Constants.M32R -> "M32R"
            Constants.MN10300 -> "MN10300"
            Constants.MN10200 -> "MN10200"
            Constants.PJ -> "PJ"
            Constants.OPENRISC -> "OPENRISC"
            Constants.ARC_A5 -> "ARC_A5"
            Constants.XTENSA -> "XTENSA"
            Constants.VIDEOCORE -> "VIDEOCORE"
            Constants.TMM_GPP -> "TMM_GPP"
            Constants.NS32K -> "NS32K"
            Constants.TPC -> "TPC"
            Constants.SNP1K -> "SNP1K"
            Constants.ST200 -> "ST200"
            else -> "0x${value.toUShort().toHexString()}"
        }

    }

    /**
     * Holds the parsing functions and one shared instance per named constant, all created when the
     * companion is first initialized.
     */
    public companion object {
        /**
         * Accepts an exact, case-sensitive name or a hex code and is the parser the Serializer
         * uses for all string input. "x86_64" is not a name, so it reaches the hex branch and
         * fails the require check with IllegalArgumentException.
         */
        public fun valueOf(name: String): ElfMachine {
            // Each string returns the companion instance of the same name. These strings must
            // match the ones toString produces, or serialized names stop parsing back.
            return when (name) {
                "NONE" -> NONE
                "M32" -> M32
                "SPARC" -> SPARC
                "I386" -> I386
                "M68K" -> M68K
                "M88K" -> M88K
                "I860" -> I860
                "MIPS" -> MIPS
                "S370" -> S370
                "MIPS_RS3_LE" -> MIPS_RS3_LE
                "PARISC" -> PARISC
                "VPP500" -> VPP500
                "SPARC32PLUS" -> SPARC32PLUS
                "I960" -> I960
                "PPC" -> PPC
                "PPC64" -> PPC64
                "S390" -> S390
                "V800" -> V800
                "FR20" -> FR20
                "RH32" -> RH32
                "RCE" -> RCE
                "ARM" -> ARM
                "ALPHA" -> ALPHA
                "SH" -> SH
                "SPARCV9" -> SPARCV9
                "TRICORE" -> TRICORE
                "ARC" -> ARC
                "H8_300" -> H8_300
                "H8_300H" -> H8_300H
                "H8S" -> H8S
                "H8_500" -> H8_500
                "IA_64" -> IA_64
                "MIPS_X" -> MIPS_X
                "COLDFIRE" -> COLDFIRE
                "M68HC12" -> M68HC12
                "MMA" -> MMA
                "PCP" -> PCP
                "NCPU" -> NCPU
                "NDR1" -> NDR1
                "STARCORE" -> STARCORE
                "ME16" -> ME16
                "ST100" -> ST100
                "TINYJ" -> TINYJ
                "X86_64" -> X86_64
                "PDSP" -> PDSP
                "PDP10" -> PDP10
                "PDP11" -> PDP11
                "FX66" -> FX66
                "ST9PLUS" -> ST9PLUS
                "ST7" -> ST7
                "M68HC16" -> M68HC16
                "M68HC11" -> M68HC11
                "M68HC08" -> M68HC08
                "M68HC05" -> M68HC05
                "SVX" -> SVX
                "ST19" -> ST19
                "VAX" -> VAX
                "CRIS" -> CRIS
                "JAVELIN" -> JAVELIN
                "FIREPATH" -> FIREPATH
                "ZSP" -> ZSP
                "MMIX" -> MMIX
                "HUANY" -> HUANY
                "PRISM" -> PRISM
                "AVR" -> AVR
                "FR30" -> FR30
                "D10V" -> D10V
                "D30V" -> D30V
                "V850" -> V850
                "M32R" -> M32R
                "MN10300" -> MN10300
                "MN10200" -> MN10200
                "PJ" -> PJ
                "OPENRISC" -> OPENRISC
                "ARC_A5" -> ARC_A5
                "XTENSA" -> XTENSA
                "VIDEOCORE" -> VIDEOCORE
                "TMM_GPP" -> TMM_GPP
                "NS32K" -> NS32K
                "TPC" -> TPC
                "SNP1K" -> SNP1K
                "ST200" -> ST200
                else -> {
                    // Drops an optional "ElfMachine" prefix and then a pair of parentheses, so
                    // "ElfMachine(0x3e)" and "0x3e" both reduce to "0x3e". removeSurrounding needs
                    // both parentheses, so "(0x3e" keeps its "(" and fails the next check.
                    val hex = name.removePrefix("ElfMachine").removeSurrounding("(", ")")
                    // startsWith is case-sensitive here. "62" and "0X3e" both throw
                    // IllegalArgumentException, while the hex digits after the prefix may be
                    // either case.
                    require(hex.startsWith("0x")) { "Invalid ElfMachine value: should be a known value or a hex number(with \"0x\" prefix)" }
                    // Parses the digits as an unsigned 16-bit base-16 number, so "0x3e" gives 62,
                    // equal to X86_64, and "0xffff" gives 65535. An empty remainder ("0x"), a
                    // value above 0xffff such as "0x10000", or a non-hex digit throws
                    // NumberFormatException.
                    ElfMachine(hex.removePrefix("0x").toUShort(16))
                }
            }
        }

        /**
         * Uses the same name table as valueOf but returns null instead of parsing hex. So "0x3e",
         * "ElfMachine(0x3e)" and the hex text toString writes for an unnamed code all give null
         * here, although valueOf accepts them.
         */
        public fun valueOfOrNull(name: String): ElfMachine? {
            return when (name) {
                "NONE" -> NONE
                "M32" -> M32
                "SPARC" -> SPARC
                "I386" -> I386
                "M68K" -> M68K
                "M88K" -> M88K
                "I860" -> I860
                "MIPS" -> MIPS
                "S370" -> S370
                "MIPS_RS3_LE" -> MIPS_RS3_LE
                "PARISC" -> PARISC
                "VPP500" -> VPP500
                "SPARC32PLUS" -> SPARC32PLUS
                "I960" -> I960
                "PPC" -> PPC
                "PPC64" -> PPC64
                "S390" -> S390
                "V800" -> V800
                "FR20" -> FR20
                "RH32" -> RH32
                "RCE" -> RCE
                "ARM" -> ARM
                "ALPHA" -> ALPHA
                "SH" -> SH
                "SPARCV9" -> SPARCV9
                "TRICORE" -> TRICORE
                "ARC" -> ARC
                "H8_300" -> H8_300
                "H8_300H" -> H8_300H
                "H8S" -> H8S
                "H8_500" -> H8_500
                "IA_64" -> IA_64
                "MIPS_X" -> MIPS_X
                "COLDFIRE" -> COLDFIRE
                "M68HC12" -> M68HC12
                "MMA" -> MMA
                "PCP" -> PCP
                "NCPU" -> NCPU
                "NDR1" -> NDR1
                "STARCORE" -> STARCORE
                "ME16" -> ME16
                "ST100" -> ST100
                "TINYJ" -> TINYJ
                "X86_64" -> X86_64
                "PDSP" -> PDSP
                "PDP10" -> PDP10
                "PDP11" -> PDP11
                "FX66" -> FX66
                "ST9PLUS" -> ST9PLUS
                "ST7" -> ST7
                "M68HC16" -> M68HC16
                "M68HC11" -> M68HC11
                "M68HC08" -> M68HC08
                "M68HC05" -> M68HC05
                "SVX" -> SVX
                "ST19" -> ST19
                "VAX" -> VAX
                "CRIS" -> CRIS
                "JAVELIN" -> JAVELIN
                "FIREPATH" -> FIREPATH
                "ZSP" -> ZSP
                "MMIX" -> MMIX
                "HUANY" -> HUANY
                "PRISM" -> PRISM
                "AVR" -> AVR
                "FR30" -> FR30
                "D10V" -> D10V
                "D30V" -> D30V
                "V850" -> V850
                "M32R" -> M32R
                "MN10300" -> MN10300
                "MN10200" -> MN10200
                "PJ" -> PJ
                "OPENRISC" -> OPENRISC
                "ARC_A5" -> ARC_A5
                "XTENSA" -> XTENSA
                "VIDEOCORE" -> VIDEOCORE
                "TMM_GPP" -> TMM_GPP
                "NS32K" -> NS32K
                "TPC" -> TPC
                "SNP1K" -> SNP1K
                "ST200" -> ST200
                else -> null
            }
        }

        /**
         * Each instance wraps the Constants value of the same name. Because the class compares by
         * value, these are interchangeable with any other ElfMachine built from that number.
         */
        public val NONE: ElfMachine = ElfMachine(Constants.NONE)
        public val M32: ElfMachine = ElfMachine(Constants.M32)
        public val SPARC: ElfMachine = ElfMachine(Constants.SPARC)
        public val I386: ElfMachine = ElfMachine(Constants.I386)
        public val M68K: ElfMachine = ElfMachine(Constants.M68K)
        public val M88K: ElfMachine = ElfMachine(Constants.M88K)
        public val I860: ElfMachine = ElfMachine(Constants.I860)
        public val MIPS: ElfMachine = ElfMachine(Constants.MIPS)
        public val S370: ElfMachine = ElfMachine(Constants.S370)
        public val MIPS_RS3_LE: ElfMachine = ElfMachine(Constants.MIPS_RS3_LE)
        public val PARISC: ElfMachine = ElfMachine(Constants.PARISC)
        public val VPP500: ElfMachine = ElfMachine(Constants.VPP500)
        public val SPARC32PLUS: ElfMachine = ElfMachine(Constants.SPARC32PLUS)
        public val I960: ElfMachine = ElfMachine(Constants.I960)
        public val PPC: ElfMachine = ElfMachine(Constants.PPC)
        public val PPC64: ElfMachine = ElfMachine(Constants.PPC64)
        public val S390: ElfMachine = ElfMachine(Constants.S390)
        public val V800: ElfMachine = ElfMachine(Constants.V800)
        public val FR20: ElfMachine = ElfMachine(Constants.FR20)
        public val RH32: ElfMachine = ElfMachine(Constants.RH32)
        public val RCE: ElfMachine = ElfMachine(Constants.RCE)
        public val ARM: ElfMachine = ElfMachine(Constants.ARM)
        public val ALPHA: ElfMachine = ElfMachine(Constants.ALPHA)
        public val SH: ElfMachine = ElfMachine(Constants.SH)
        public val SPARCV9: ElfMachine = ElfMachine(Constants.SPARCV9)
        public val TRICORE: ElfMachine = ElfMachine(Constants.TRICORE)
        public val ARC: ElfMachine = ElfMachine(Constants.ARC)
        public val H8_300: ElfMachine = ElfMachine(Constants.H8_300)
        public val H8_300H: ElfMachine = ElfMachine(Constants.H8_300H)
        public val H8S: ElfMachine = ElfMachine(Constants.H8S)
        public val H8_500: ElfMachine = ElfMachine(Constants.H8_500)
        public val IA_64: ElfMachine = ElfMachine(Constants.IA_64)
        public val MIPS_X: ElfMachine = ElfMachine(Constants.MIPS_X)
        public val COLDFIRE: ElfMachine = ElfMachine(Constants.COLDFIRE)
        public val M68HC12: ElfMachine = ElfMachine(Constants.M68HC12)
        public val MMA: ElfMachine = ElfMachine(Constants.MMA)
        public val PCP: ElfMachine = ElfMachine(Constants.PCP)
        public val NCPU: ElfMachine = ElfMachine(Constants.NCPU)
        public val NDR1: ElfMachine = ElfMachine(Constants.NDR1)
        public val STARCORE: ElfMachine = ElfMachine(Constants.STARCORE)
        public val ME16: ElfMachine = ElfMachine(Constants.ME16)
        public val ST100: ElfMachine = ElfMachine(Constants.ST100)
        public val TINYJ: ElfMachine = ElfMachine(Constants.TINYJ)
        public val X86_64: ElfMachine = ElfMachine(Constants.X86_64)
        public val PDSP: ElfMachine = ElfMachine(Constants.PDSP)
        public val PDP10: ElfMachine = ElfMachine(Constants.PDP10)
        public val PDP11: ElfMachine = ElfMachine(Constants.PDP11)
        public val FX66: ElfMachine = ElfMachine(Constants.FX66)
        public val ST9PLUS: ElfMachine = ElfMachine(Constants.ST9PLUS)
        public val ST7: ElfMachine = ElfMachine(Constants.ST7)
        public val M68HC16: ElfMachine = ElfMachine(Constants.M68HC16)
        public val M68HC11: ElfMachine = ElfMachine(Constants.M68HC11)
        public val M68HC08: ElfMachine = ElfMachine(Constants.M68HC08)
        public val M68HC05: ElfMachine = ElfMachine(Constants.M68HC05)
        public val SVX: ElfMachine = ElfMachine(Constants.SVX)
        public val ST19: ElfMachine = ElfMachine(Constants.ST19)
        public val VAX: ElfMachine = ElfMachine(Constants.VAX)
        public val CRIS: ElfMachine = ElfMachine(Constants.CRIS)
        public val JAVELIN: ElfMachine = ElfMachine(Constants.JAVELIN)
        public val FIREPATH: ElfMachine = ElfMachine(Constants.FIREPATH)
        public val ZSP: ElfMachine = ElfMachine(Constants.ZSP)
        public val MMIX: ElfMachine = ElfMachine(Constants.MMIX)
        public val HUANY: ElfMachine = ElfMachine(Constants.HUANY)
        public val PRISM: ElfMachine = ElfMachine(Constants.PRISM)
        public val AVR: ElfMachine = ElfMachine(Constants.AVR)
        public val FR30: ElfMachine = ElfMachine(Constants.FR30)
        public val D10V: ElfMachine = ElfMachine(Constants.D10V)
        public val D30V: ElfMachine = ElfMachine(Constants.D30V)
        public val V850: ElfMachine = ElfMachine(Constants.V850)
        public val M32R: ElfMachine = ElfMachine(Constants.M32R)
        public val MN10300: ElfMachine = ElfMachine(Constants.MN10300)
        public val MN10200: ElfMachine = ElfMachine(Constants.MN10200)
        public val PJ: ElfMachine = ElfMachine(Constants.PJ)
        public val OPENRISC: ElfMachine = ElfMachine(Constants.OPENRISC)
        public val ARC_A5: ElfMachine = ElfMachine(Constants.ARC_A5)
        public val XTENSA: ElfMachine = ElfMachine(Constants.XTENSA)
        public val VIDEOCORE: ElfMachine = ElfMachine(Constants.VIDEOCORE)
        public val TMM_GPP: ElfMachine = ElfMachine(Constants.TMM_GPP)
        public val NS32K: ElfMachine = ElfMachine(Constants.NS32K)
        public val TPC: ElfMachine = ElfMachine(Constants.TPC)
        public val SNP1K: ElfMachine = ElfMachine(Constants.SNP1K)
        public val ST200: ElfMachine = ElfMachine(Constants.ST200)
    }

    /**
     * Raw codes as compile-time Short constants, so they can serve as when branches like those in
     * toString and in other constant contexts. The numbering has gaps: 6, 11 to 14, 16 and 23 to
     * 35 have no name, and toString prints those codes as hex.
     */
    public object Constants {
        public const val NONE: Short = 0
        public const val M32: Short = 1
        public const val SPARC: Short = 2
        public const val I386: Short = 3
        public const val M68K: Short = 4
        public const val M88K: Short = 5
        public const val I860: Short = 7
        public const val MIPS: Short = 8
        public const val S370: Short = 9
        public const val MIPS_RS3_LE: Short = 10
        public const val PARISC: Short = 15
        public const val VPP500: Short = 17
        public const val SPARC32PLUS: Short = 18
        public const val I960: Short = 19
        public const val PPC: Short = 20
        public const val PPC64: Short = 21
        public const val S390: Short = 22
        public const val V800: Short = 36
        public const val FR20: Short = 37
        public const val RH32: Short = 38
        public const val RCE: Short = 39
        public const val ARM: Short = 40
        public const val ALPHA: Short = 41
        public const val SH: Short = 42
        public const val SPARCV9: Short = 43
        public const val TRICORE: Short = 44
        public const val ARC: Short = 45
        public const val H8_300: Short = 46
        public const val H8_300H: Short = 47
        public const val H8S: Short = 48
        public const val H8_500: Short = 49
        public const val IA_64: Short = 50
        public const val MIPS_X: Short = 51
        public const val COLDFIRE: Short = 52
        public const val M68HC12: Short = 53
        public const val MMA: Short = 54
        public const val PCP: Short = 55
        public const val NCPU: Short = 56
        public const val NDR1: Short = 57
        public const val STARCORE: Short = 58
        public const val ME16: Short = 59
        public const val ST100: Short = 60
        public const val TINYJ: Short = 61
        public const val X86_64: Short = 62
        public const val PDSP: Short = 63
        public const val PDP10: Short = 64
        public const val PDP11: Short = 65
        public const val FX66: Short = 66
        public const val ST9PLUS: Short = 67
        public const val ST7: Short = 68
        public const val M68HC16: Short = 69
        public const val M68HC11: Short = 70
        public const val M68HC08: Short = 71
        public const val M68HC05: Short = 72
        public const val SVX: Short = 73
        public const val ST19: Short = 74
        public const val VAX: Short = 75
        public const val CRIS: Short = 76
        public const val JAVELIN: Short = 77
        public const val FIREPATH: Short = 78
        public const val ZSP: Short = 79
        public const val MMIX: Short = 80
        public const val HUANY: Short = 81
        public const val PRISM: Short = 82
        public const val AVR: Short = 83
        public const val FR30: Short = 84
        public const val D10V: Short = 85
        public const val D30V: Short = 86
        public const val V850: Short = 87
        public const val M32R: Short = 88
        public const val MN10300: Short = 89
        public const val MN10200: Short = 90
        public const val PJ: Short = 91
        public const val OPENRISC: Short = 92
        public const val ARC_A5: Short = 93
        public const val XTENSA: Short = 94
        public const val VIDEOCORE: Short = 95
        public const val TMM_GPP: Short = 96
        public const val NS32K: Short = 97
        public const val TPC: Short = 98
        public const val SNP1K: Short = 99
        public const val ST200: Short = 100
    }

    /**
     * Declares a string descriptor because serialize always writes text. Formats that follow the
     * descriptor therefore see a string, even though JSON input may also be a bare number.
     */
    public object Serializer : KSerializer<ElfMachine> {
        override val descriptor: SerialDescriptor
            get() = serialDescriptor<String>()

        /**
         * Reads a name or hex string, or in JSON also a plain integer. Parse failures from valueOf
         * and from element access leave as SerializationException, keeping the original exception
         * as the cause.
         */
        override fun deserialize(decoder: Decoder): ElfMachine {
            return try {
                // Reading the whole JSON element first lets a bare number such as 62 be accepted
                // alongside the string "X86_64" or "0x003e".
                if (decoder is JsonDecoder) {
                    // jsonPrimitive throws IllegalArgumentException for an object or array, and
                    // the catch below converts it into SerializationException.
                    val jsonPrimitive = decoder.decodeJsonElement().jsonPrimitive
                    // A quoted value goes straight to valueOf, so the quoted string "62" is
                    // rejected because it lacks the "0x" prefix.
                    if (jsonPrimitive.isString) {
                        ElfMachine.valueOf(jsonPrimitive.content)
                    } else {
                        // A non-string primitive that is not an integer, such as true, 1.5 or JSON
                        // null (content "null"), is handed to valueOf. valueOf rejects it because
                        // its text does not start with "0x".
                        val number = jsonPrimitive.longOrNull ?: return ElfMachine.valueOf(jsonPrimitive.content)
                        // Converting Long to UShort keeps only the low 16 bits, so 62 becomes
                        // X86_64 and 243 becomes the unnamed code that toString prints as 0x00f3.
                        ElfMachine(number.toUShort())
                    }
                } else {
                    // Formats other than JSON carry the value as a string, the same text serialize
                    // writes.
                    ElfMachine.valueOf(decoder.decodeString())
                }
            } catch (e: Exception) {
                // NumberFormatException extends IllegalArgumentException on the JVM, so the first
                // test already covers both. Either one is rewrapped with its message and kept as
                // the cause.
                if (e is IllegalArgumentException || e is NumberFormatException) {
                    throw SerializationException("Invalid ElfMachine value: ${e.message}", e)
                }
                // Anything else, including a SerializationException raised by the decoder itself,
                // propagates unchanged.
                throw e
            }
        }

        /**
         * Writes toString's output: the name for a known code, or four-digit hex otherwise.
         * deserialize reads either form back to an equal value, for example 243 becomes "0x00f3"
         * and then 243 again.
         */
        override fun serialize(encoder: Encoder, value: ElfMachine) {
            encoder.encodeString(value.toString())
        }
    }
}
