/*
 * Wraps a Mach-O file-type code as an unsigned integer and provides named constants for the twelve
 * known codes. valueOf and toString convert in both directions: a known code maps to its name, and
 * any other code maps to a "0x"-prefixed hex string that valueOf parses back. The Serializer
 * writes that string form, and JSON input may also be a bare number. Comparison uses the raw
 * unsigned value.
 */
package space.cyrotix.executables.macho

import kotlin.jvm.JvmInline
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
 * MachoFileType represents the type of a Mach-O file.
 */
@JvmInline
@Serializable(MachoFileType.Serializer::class)
public value class MachoFileType(
  public val value: UInt,
) : Comparable<MachoFileType> {
  public companion object {
    /**
     * Each constant takes its Int code from Constants and converts it with toUInt, so it equals
     * the values that toString matches against.
     */
    public val MH_OBJECT: MachoFileType = MachoFileType(Constants.MH_OBJECT.toUInt())
    public val MH_EXECUTE: MachoFileType = MachoFileType(Constants.MH_EXECUTE.toUInt())
    public val MH_FVMLIB: MachoFileType = MachoFileType(Constants.MH_FVMLIB.toUInt())
    public val MH_CORE: MachoFileType = MachoFileType(Constants.MH_CORE.toUInt())
    public val MH_PRELOAD: MachoFileType = MachoFileType(Constants.MH_PRELOAD.toUInt())
    public val MH_DYLIB: MachoFileType = MachoFileType(Constants.MH_DYLIB.toUInt())
    public val MH_DYLINKER: MachoFileType = MachoFileType(Constants.MH_DYLINKER.toUInt())
    public val MH_BUNDLE: MachoFileType = MachoFileType(Constants.MH_BUNDLE.toUInt())
    public val MH_DYLIB_STUB: MachoFileType = MachoFileType(Constants.MH_DYLIB_STUB.toUInt())
    public val MH_DSYM: MachoFileType = MachoFileType(Constants.MH_DSYM.toUInt())
    public val MH_KEXT_BUNDLE: MachoFileType = MachoFileType(Constants.MH_KEXT_BUNDLE.toUInt())
    public val MH_FILESET: MachoFileType = MachoFileType(Constants.MH_FILESET.toUInt())

    public fun valueOf(name: String): MachoFileType {
      return when (name) {
        "MH_OBJECT" -> MH_OBJECT
        "MH_EXECUTE" -> MH_EXECUTE
        "MH_FVMLIB" -> MH_FVMLIB
        "MH_CORE" -> MH_CORE
        "MH_PRELOAD" -> MH_PRELOAD
        "MH_DYLIB" -> MH_DYLIB
        "MH_DYLINKER" -> MH_DYLINKER
        "MH_BUNDLE" -> MH_BUNDLE
        "MH_DYLIB_STUB" -> MH_DYLIB_STUB
        "MH_DSYM" -> MH_DSYM
        "MH_KEXT_BUNDLE" -> MH_KEXT_BUNDLE
        "MH_FILESET" -> MH_FILESET
        else -> {
          // Handles unknown codes in toString form, such as "0x1f", and the wrapped form
          // "MachoFileType(0x1f)". Removing the prefix and the parentheses leaves "0x1f", then
          // "1f", which parses to 31u. Input without "0x" makes require throw
          // IllegalArgumentException. Bad hex digits, or values above 0xFFFFFFFF, make toUInt(16)
          // throw NumberFormatException.
          val cleanName =
            name
              .removePrefix("MachoFileType")
              .removeSurrounding("(", ")")
              .also {
                require(it.startsWith("0x")) { "Invalid MachoFileType value: should be a known value or a hex number(with \"0x\" prefix)" }
              }.removePrefix("0x")
          MachoFileType(cleanName.toUInt(16))
        }
      }
    }

    /**
     * Only the twelve names match here. Unlike valueOf, this returns null for hex text.
     */
    public fun valueOfOrNull(name: String): MachoFileType? {
      return when (name) {
        "MH_OBJECT" -> MH_OBJECT
        "MH_EXECUTE" -> MH_EXECUTE
        "MH_FVMLIB" -> MH_FVMLIB
        "MH_CORE" -> MH_CORE
        "MH_PRELOAD" -> MH_PRELOAD
        "MH_DYLIB" -> MH_DYLIB
        "MH_DYLINKER" -> MH_DYLINKER
        "MH_BUNDLE" -> MH_BUNDLE
        "MH_DYLIB_STUB" -> MH_DYLIB_STUB
        "MH_DSYM" -> MH_DSYM
        "MH_KEXT_BUNDLE" -> MH_KEXT_BUNDLE
        "MH_FILESET" -> MH_FILESET
        else -> null
      }
    }
  }

  override fun toString(): String {
    // A code with no name goes to the else branch. UInt.toHexString pads to eight digits, so 31u
    // becomes "0x0000001f", which valueOf accepts.
    return when (this.value) {
      Constants.MH_OBJECT.toUInt() -> "MH_OBJECT"
      Constants.MH_EXECUTE.toUInt() -> "MH_EXECUTE"
      Constants.MH_FVMLIB.toUInt() -> "MH_FVMLIB"
      Constants.MH_CORE.toUInt() -> "MH_CORE"
      Constants.MH_PRELOAD.toUInt() -> "MH_PRELOAD"
      Constants.MH_DYLIB.toUInt() -> "MH_DYLIB"
      Constants.MH_DYLINKER.toUInt() -> "MH_DYLINKER"
      Constants.MH_BUNDLE.toUInt() -> "MH_BUNDLE"
      Constants.MH_DYLIB_STUB.toUInt() -> "MH_DYLIB_STUB"
      Constants.MH_DSYM.toUInt() -> "MH_DSYM"
      Constants.MH_KEXT_BUNDLE.toUInt() -> "MH_KEXT_BUNDLE"
      Constants.MH_FILESET.toUInt() -> "MH_FILESET"
      else -> "0x${value.toHexString()}"
    }
  }

  override fun compareTo(other: MachoFileType): Int {
    // The comparison is unsigned, so 0x80000000u sorts after MH_OBJECT rather than before it.
    return this.value.compareTo(other.value)
  }

  /**
   * Object that holds the integer values of file types.
   */
  public object Constants {
    public const val MH_OBJECT: Int = 0x1
    public const val MH_EXECUTE: Int = 0x2
    public const val MH_FVMLIB: Int = 0x3
    public const val MH_CORE: Int = 0x4
    public const val MH_PRELOAD: Int = 0x5
    public const val MH_DYLIB: Int = 0x6
    public const val MH_DYLINKER: Int = 0x7
    public const val MH_BUNDLE: Int = 0x8
    public const val MH_DYLIB_STUB: Int = 0x9
    public const val MH_DSYM: Int = 0xA
    public const val MH_KEXT_BUNDLE: Int = 0xB
    public const val MH_FILESET: Int = 0xC
  }

  /**
   * Serializer for the [MachoFileType] class.
   */
  public object Serializer : KSerializer<MachoFileType> {
    /**
     * The type is described as a string, so formats other than JSON carry the name or hex text.
     */
    override val descriptor: SerialDescriptor
      get() = String.serializer().descriptor

    override fun deserialize(decoder: Decoder): MachoFileType {
      return try {
        if (decoder is JsonDecoder) {
          val e = decoder.decodeJsonElement().jsonPrimitive
          // Non-string JSON values are taken as the raw numeric value
          if (!e.isString) {
            // A JSON number such as 6 yields MH_DYLIB. The Long-to-UInt conversion keeps only the
            // low 32 bits, so -1 becomes 0xFFFFFFFF. A non-string value that isn't an integer,
            // such as true, falls through to valueOf and fails there.
            e.longOrNull?.let {
              return MachoFileType(it.toUInt())
            }
          }
          // A JSON string goes through valueOf, so both "MH_EXECUTE" and "0x2" decode.
          MachoFileType.valueOf(e.content)
        } else {
          MachoFileType.valueOf(decoder.decodeString())
        }
      } catch (e: Exception) {
        // Parse failures from valueOf are rethrown as SerializationException with the original as
        // cause. Every other exception propagates unchanged.
        when (e) {
          is IllegalArgumentException, is NumberFormatException -> {
            throw SerializationException("Invalid MachoFileType value: ${e.message}", e)
          }
          else -> throw e
        }
      }
    }

    override fun serialize(
      encoder: Encoder,
      value: MachoFileType,
    ) {
      // Output is always the toString form, so an input written as the number 2 is written back as
      // "MH_EXECUTE".
      encoder.encodeString(value.toString())
    }
  }
}
