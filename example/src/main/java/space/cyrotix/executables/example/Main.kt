/*
 * Decodes a JSON record of ELF and Mach-O header values, prints each field through toString,
 * re-encodes the record, and checks the Mach-O load-command count and size against the file size.
 * Each field uses its type's serializer, so names, numbers and flag arrays are all read, and only
 * the Mach-O check has its failure caught.
 */
package space.cyrotix.executables.example

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import space.cyrotix.executables.elf.ElfClass
import space.cyrotix.executables.elf.ElfData
import space.cyrotix.executables.elf.ElfMachine
import space.cyrotix.executables.elf.ElfOsAbi
import space.cyrotix.executables.elf.ElfSFlags
import space.cyrotix.executables.elf.ElfType
import space.cyrotix.executables.macho.Macho64Header
import space.cyrotix.executables.macho.MachoFileException
import space.cyrotix.executables.macho.MachoFileType
import space.cyrotix.executables.macho.MachoFlags
import space.cyrotix.executables.macho.validate

/**
 * Holds the fields the example reads; the Mach-O counts and fileSize feed the header check.
 */
@Serializable
data class Headers(
    val elfClass: ElfClass,
    val elfData: ElfData,
    val osAbi: ElfOsAbi,
    val elfType: ElfType,
    val machine: ElfMachine,
    val sectionFlags: ElfSFlags,
    val machoFileType: MachoFileType,
    val machoFlags: MachoFlags,
    val ncmds: UInt,
    val sizeofcmds: UInt,
    val fileSize: Long,
)

/**
 * Mixes input shapes: names, a bare number for osAbi, and name arrays for both flag sets. Its 16
 * commands in 1368 bytes plus a 32-byte header come to 1400, which fits 33432 bytes.
 */
private const val SAMPLE = """{"elfClass":"ELFCLASS64","elfData":"ELFDATA2LSB","osAbi":3,"elfType":"ET_DYN",
"machine":"X86_64","sectionFlags":["SHF_ALLOC","SHF_EXECINSTR"],"machoFileType":"MH_EXECUTE",
"machoFlags":["MH_NOUNDEFS","MH_DYLDLINK","MH_TWOLEVEL","MH_PIE"],"ncmds":16,"sizeofcmds":1368,"fileSize":33432}"""

/**
 * Decodes the JSON text given as the first argument, or SAMPLE, prints it by name and as JSON, and
 * checks its Mach-O load commands against the file size.
 */
fun main(args: Array<String>) {
    // Extra arguments are ignored, and malformed JSON throws out of main uncaught.
    val headers = Json.decodeFromString(Headers.serializer(), args.firstOrNull() ?: SAMPLE)
    println("ELF class:          ${headers.elfClass}")
    println("ELF data:           ${headers.elfData}")
    println("ELF OS ABI:         ${headers.osAbi}")
    println("ELF type:           ${headers.elfType}")
    println("ELF machine:        ${headers.machine}")
    println("ELF section flags:  ${headers.sectionFlags}")
    println("Mach-O file type:   ${headers.machoFileType}")
    println("Mach-O flags:       ${headers.machoFlags}")
    println("JSON: ${Json.encodeToString(Headers.serializer(), headers)}")
    // Only MachoFileException is caught, and its message is printed as the result.
    try {
        Macho64Header(headers.ncmds, headers.sizeofcmds).validate(headers.fileSize)
        println("Mach-O header: ${headers.ncmds} load commands in ${headers.sizeofcmds} bytes fit a file of ${headers.fileSize} bytes")
    } catch (e: MachoFileException) {
        println("Mach-O header: ${e.message}")
    }
}
