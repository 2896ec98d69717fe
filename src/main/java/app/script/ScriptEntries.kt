/*
 * Remembers which Lua script the runtime should run. saveScriptEntry writes the asset path, chunk
 * name and script id to both SharedPreferences and a JSON config file. loadScriptEntry reads them
 * back: each value comes from the JSON file first, then the preferences, then DEFAULT_ENTRY. The
 * label is never stored; it is rebuilt by matching the paths against the built-in entries.
 */
package app.script

import android.content.Context
import app.storage.ConfigFiles
import org.json.JSONObject

internal object ScriptEntries {
    val DEFAULT_ENTRY = ScriptEntry(
        label = "旧脚本 main",
        assetPath = "lua/old/main.lua",
        chunkName = "assets/lua/old/main.lua",
        scriptId = "main",
    )

    /**
     * Built-ins are matched by assetPath and chunkName only. The smoke entry reuses the default
     * scriptId.
     */
    val BUILTIN_ENTRIES = listOf(
        ScriptEntry(
            label = "调试 smoke",
            assetPath = "lua/compat/freeman_old_api_bulk_smoke.lua",
            chunkName = "assets/lua/compat/freeman_old_api_bulk_smoke.lua",
            scriptId = DEFAULT_ENTRY.scriptId,
        ),
        DEFAULT_ENTRY,
    )

    fun loadScriptEntry(context: Context): ScriptEntry {
        val preferences = context.applicationContext.getSharedPreferences(
            "freeman_lua_script_settings",
            Context.MODE_PRIVATE,
        )
        val store = ConfigFiles.loadJson(context, "lua-script-settings.json")
        // Precedence example: if the JSON file has no asset_path key and preferences hold
        // "lua/x.lua", the result is "lua/x.lua". With neither, it is DEFAULT_ENTRY's path.
        val assetPath = store.optString("asset_path", preferences.getString("asset_path", DEFAULT_ENTRY.assetPath) ?: DEFAULT_ENTRY.assetPath)
        val chunkName = store.optString("chunk_name", preferences.getString("chunk_name", DEFAULT_ENTRY.chunkName) ?: DEFAULT_ENTRY.chunkName)
        val scriptId = store.optString("script_id", preferences.getString("script_id", DEFAULT_ENTRY.scriptId) ?: DEFAULT_ENTRY.scriptId)
        // The id is 1 to 56 characters. The first is a lowercase letter or digit; the rest may
        // also be '.', '_' or '-'. So "v2.main" passes, while "Main" throws
        // IllegalArgumentException.
        require(scriptId.matches(Regex("[a-z0-9][a-z0-9._-]{0,55}"))) { "invalid scriptId" }
        val builtin = BUILTIN_ENTRIES.firstOrNull {
            it.assetPath == assetPath && it.chunkName == chunkName
        }
        // A built-in match keeps the stored scriptId, so the smoke paths with id "abc" give the
        // smoke label and id "abc".
        if (builtin != null) {
            return ScriptEntry(builtin.label, builtin.assetPath, builtin.chunkName, scriptId)
        }
        return ScriptEntry(
            label = "自定义脚本",
            assetPath = assetPath,
            chunkName = chunkName,
            scriptId = scriptId,
        )
    }

    /**
     * Both stores get the same three values, so the JSON file, which load reads first, agrees with
     * the preferences.
     */
    fun saveScriptEntry(context: Context, entry: ScriptEntry) {
        context.applicationContext.getSharedPreferences("freeman_lua_script_settings", Context.MODE_PRIVATE).edit()
            .putString("asset_path", entry.assetPath)
            .putString("chunk_name", entry.chunkName)
            .putString("script_id", entry.scriptId)
            .apply()
        ConfigFiles.saveJson(
            context,
            "lua-script-settings.json",
            JSONObject()
                .put("asset_path", entry.assetPath)
                .put("chunk_name", entry.chunkName)
                .put("script_id", entry.scriptId),
        )
    }

}
