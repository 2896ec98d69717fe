package app.script

import android.content.Context
import app.update.HotUpdateManager2

internal object ScriptBundleResolver {
    @JvmField
    val threadLocal = ThreadLocal<Any?>()

    fun resolve(context: Context, scriptId: String): ScriptBundle {
        // If no manifest is found or none parses, the bundle gets a null offer and every read
        // returns null.
        val current = synchronized(HotUpdateManager2) {
            // Current manifest first, then the pending one; "main" also checks the "lua-main" component.
            (HotUpdateManager2.readJsonFile(context, HotUpdateManager2.scriptComponentId(scriptId), "current.json")
                ?: (if (scriptId == "main") HotUpdateManager2.readJsonFile(context, "lua-main", "current.json") else null)
                ?: HotUpdateManager2.readJsonFile(context, HotUpdateManager2.scriptComponentId(scriptId), "pending.json")
                ?: (if (scriptId == "main") HotUpdateManager2.readJsonFile(context, "lua-main", "pending.json") else null))
                ?.let(HotUpdateManager2::parseOffer)
        }
        return ScriptBundle(scriptId, current)
    }
}
