/*
 * Reads one script file out of an encrypted hot-update package. The offer picks the package, and
 * its manifest decides whether a Lua source path is rewritten to a compiled one. The package is
 * decrypted either into memory or into a temporary file. readEntry then streams the matching zip
 * entry under a size cap and zero-fills every intermediate buffer.
 */
package app.script

import android.content.Context
import app.update.HotUpdateStore
import app.update.UpdateOffer
import org.json.JSONObject
import java.util.Arrays
import java.util.zip.ZipInputStream

private const val MAX_SCRIPT_BYTES = 8 * 1024 * 1024

class ScriptBundle internal constructor(
    scriptId: String,
    val offer: UpdateOffer?
) {
    val sourceKey: String = offer?.packageId ?: "assets:$scriptId"

    fun readScriptBytes(context: Context, path: String): ByteArray? {
        val selectedOffer = offer ?: return null
        val entryPath = path.trimStart('\\')
        val compiled = JSONObject(selectedOffer.manifestJson).optString("scriptFormat") == "lua53-bytecode"
        // For a compiled manifest, "main.lua" becomes "main.luac"; any other extension then fails
        // the require below.
        val source = if (compiled && entryPath.endsWith(".lua")) entryPath + "c" else entryPath
        require(!compiled || source.endsWith(".luac")) { "invalid compiled script path: $source" }
        if (HotUpdateStore.isScriptComponent(selectedOffer.componentId)) {
            val decryptedPackage = HotUpdateStore.loadDecryptedPackage(context, selectedOffer)
            try {
                return ZipInputStream(decryptedPackage.inputStream()).use { readEntry(it, source, compiled) }
            } finally {
                // Wipe the decrypted package from memory.
                Arrays.fill(decryptedPackage, 0)
            }
        }
        val packageFile = HotUpdateStore.decryptToTempFile(context, selectedOffer)
        try {
            return ZipInputStream(packageFile.inputStream().buffered()).use { readEntry(it, source, compiled) }
        } finally {
            // An exception thrown here replaces any return value or exception from the try block.
            if (packageFile.exists() && !packageFile.delete()) {
                throw IllegalStateException("cannot remove temporary decrypted update package")
            }
        }
    }

    private fun readEntry(zip: ZipInputStream, path: String, compiled: Boolean): ByteArray? {
        var result: ByteArray? = null
        var entry = zip.nextEntry
        // The loop stops at the first matching entry, so later duplicates with the same name are
        // never read. It returns null if no entry matches.
        while (entry != null && result == null) {
            if (!entry.isDirectory && entry.name.trimStart('\\') == path) {
                var output = ByteArray(DEFAULT_BUFFER_SIZE)
                try {
                    var size = 0
                    while (true) {
                        // This check runs before the buffer is expanded. The buffer doubles from
                        // DEFAULT_BUFFER_SIZE up to MAX_SCRIPT_BYTES, then grows once to one byte
                        // beyond it. An entry of exactly 8 MiB therefore fits and ends on -1,
                        // while one more byte pushes size past the cap at the check below.
                        if (size == output.size) {
                            require(output.size <= MAX_SCRIPT_BYTES) { "Lua script is too large" }
                            val expanded = output.copyOf(minOf(output.size * 2, MAX_SCRIPT_BYTES + 1))
                            Arrays.fill(output, 0)
                            output = expanded
                        }
                        val count = zip.read(output, size, output.size - size)
                        if (count == -1) break
                        size += count
                        require(size <= MAX_SCRIPT_BYTES) { "Lua script is too large" }
                    }
                    if (compiled) {
                        // Lua bytecode header: ESC 'L' 'u' 'a'
                        require(
                            size >= 33 &&
                                output[0] == 27.toByte() &&
                                output[1].toChar() == 'L' &&
                                output[2] == 117.toByte() &&
                                output[3] == 97.toByte()
                        ) { "invalid Lua bytecode: $path" }
                    }
                    result = output.copyOf(size)
                } finally {
                    Arrays.fill(output, 0)
                }
            }
            entry = zip.nextEntry
        }
        return result
    }
}
