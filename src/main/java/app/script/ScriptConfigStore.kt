/*
 * Stores script settings as a JSON object in config.txt under the shared config directory. Reads
 * turn stored keys into field ids through the loaded runtime's policy, and writes turn field ids
 * back into stored keys through the given map. Both are synchronized on this object, so a read
 * never sees a write half done.
 */
package app.script

import android.content.Context
import app.license.AtomicFiles
import app.storage.SharedStorage
import app.update.RuntimeLoader
import org.json.JSONObject
import java.io.File

object ScriptConfigStore {
    @Synchronized
    fun readConfig(context: Context): Map<String, String> {
        val configFile = File(SharedStorage.requirePaths(context).configDir, "config.txt")
        // A missing file yields an empty map. An existing file needs a loaded runtime, or error
        // throws.
        if (!configFile.exists()) return emptyMap()
        val policy = (RuntimeLoader.loadedRuntime?.environment
            ?: error("解析脚本配置前请完成运行包更新"))
            .scriptConfigPolicy()
        return JSONObject(configFile.readText()).let { config ->
            config.keys().asSequence().associate { key ->
                policy.fieldId(key) to config.getString(key)
            }
        }
    }

    @Synchronized
    fun writeConfig(
        context: Context,
        values: LinkedHashMap<String, String>,
        fieldsById: Map<String, String>,
    ): Int {
        // Every id must be known before anything is written, so an unsupported id leaves the file
        // untouched.
        val unsupported = values.keys.filterNot(fieldsById::containsKey)
        require(unsupported.isEmpty()) { "当前 APP 不支持配置字段：${unsupported.joinToString()}" }
        val configFile = File(SharedStorage.requirePaths(context).configDir, "config.txt")
        val json = if (configFile.exists()) {
            JSONObject(configFile.readText())
        } else {
            JSONObject()
        }
        // Merges into the existing JSON and leaves unrelated keys in place. For example, with
        // fieldsById {speed to s}, the value 3 is written as "s":"3". The returned count is
        // values.size.
        values.forEach { (id, value) -> json.put(fieldsById.getValue(id), value) }
        AtomicFiles.writeAtomically(configFile, json.toString())
        return values.size
    }

    /** The config screen's values, in their order. */
    fun writeConfig(context: Context, values: Map<String, String>, fieldsById: Map<String, String>): Int =
        writeConfig(context, LinkedHashMap(values), fieldsById)

    /**
     * Quotes a value as a Lua string literal. For example, a"b plus a newline becomes "a\"b\n".
     * Other characters are copied unchanged.
     */
    fun escapeLuaString(value: String): String {
        return buildString(value.length + 2) {
            append('"')
            for (ch in value) {
                when (ch) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(ch)
                }
            }
            append('"')
        }
    }
}
