/*
 * Writes text to a file by first filling a sibling ".tmp" file and then moving it over the target.
 */
package app.license

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object AtomicFiles {
    fun writeAtomically(file: File, text: String) {
        Files.createDirectories(file.toPath().parent)
        val temporary = File(file.parentFile, file.name + ".tmp")
        temporary.writeText(text)
        // The atomic move keeps the target from ever holding partially written text.
        Files.move(
            temporary.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
