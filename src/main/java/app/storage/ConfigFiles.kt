/*
 * Reads and writes named JSON files in the shared config directory. Both calls hold the same lock,
 * so within this process a read never overlaps a save.
 */
package app.storage

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object ConfigFiles {
    val LOCK = Any()

    fun loadJson(context: Context, fileName: String): JSONObject = synchronized(LOCK) {
        runCatching {
            val file = configFile(context, fileName)
            // A missing file, unreadable text, a bad name or malformed JSON all yield an empty
            // object, so callers cannot tell absence from failure.
            if (file.isFile) JSONObject(file.readText()) else JSONObject()
        }.getOrDefault(JSONObject())
    }

    @Throws(IOException::class, JSONException::class)
    fun saveJson(context: Context, fileName: String, json: JSONObject) {
        synchronized(LOCK) {
            val target = configFile(context, fileName)
            target.parentFile?.mkdirs()
            val temp = File(target.parentFile, "${target.name}.tmp")
            temp.writeText(json.toString(2))
            // Writes to a .tmp sibling and renames it over the target. If the rename fails, it
            // copies the temp over the target and deletes it.
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
        }
    }

    fun configFile(context: Context, fileName: String): File {
        require(fileName.matches(Regex("[a-z0-9._-]+"))) { "Invalid config file name" }
        return File(SharedStorage.requirePaths(context).config, fileName)
    }
}
