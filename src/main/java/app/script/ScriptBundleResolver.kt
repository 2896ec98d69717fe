/*
 * Finds the update offer for a script id by reading stored manifest JSON while holding the
 * HotUpdateStore lock, then wraps the offer in a ScriptBundle.
 */
package app.script

import android.content.Context
import app.update.HotUpdateStore

internal object ScriptBundleResolver {
    @JvmField
    val threadLocal = ThreadLocal<Any?>()

    fun resolve(context: Context, scriptId: String): ScriptBundle {
        val current = synchronized(HotUpdateStore) {
            // Current manifest first, then the pending one; "main" also checks the "lua-main" component.
            (HotUpdateStore.readJsonFile(context, HotUpdateStore.scriptComponentId(scriptId), "current.json")
                ?: (if (scriptId == "main") HotUpdateStore.readJsonFile(context, "lua-main", "current.json") else null)
                ?: HotUpdateStore.readJsonFile(context, HotUpdateStore.scriptComponentId(scriptId), "pending.json")
                ?: (if (scriptId == "main") HotUpdateStore.readJsonFile(context, "lua-main", "pending.json") else null))
                ?.let(HotUpdateStore::parseOffer)
        }
        // When no manifest is found the offer is null. The bundle's sourceKey then takes the asset
        // form, and readScriptBytes returns null.
        return ScriptBundle(scriptId, current)
    }
}
