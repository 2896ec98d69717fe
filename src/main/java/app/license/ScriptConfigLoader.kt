package app.license

import android.content.Context
import app.script.ScriptEntries
import app.update.HotUpdateStore
import app.update.RuntimeLoader
import com.ixrelor.core.api.ConfigCatalog

/**
 * The config pages and the field schema of the current script come from the installed runtime
 * package: its config/<scriptId>.json is parsed by the runtime's script-config policy.
 */
object ScriptConfigLoader {
    fun loadScriptConfig(context: Context): ConfigCatalog {
        val environment = RuntimeLoader.loadedRuntime?.environment ?: error("运行环境尚未加载")
        val path = "config/${ScriptEntries.loadScriptEntry(context).scriptId}.json"
        val source = HotUpdateStore.resolveRuntimeFile(context, "runtime-env", path)?.readText()
            ?: error("运行包缺少脚本配置：$path")
        return environment.scriptConfigPolicy().parse(source)
    }
}
