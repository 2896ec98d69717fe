// Stand-in for the downloaded runtime package (outside the project): a plain RuntimeEnvironment
// with a script flow, a floating UI and bar, a config editor built from a page definition, a
// script-config policy and the device business. The stand-in server's runtime-env package names
// this class in its manifest and RuntimeLoader creates it.
package stubs.runtime

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.ArrayAdapter
import android.widget.TextView
import com.ixrelor.core.api.CommandPhase
import com.ixrelor.core.api.CommandProgress
import com.ixrelor.core.api.CommandTerminal
import com.ixrelor.core.api.ConfigCatalog
import com.ixrelor.core.api.ConfigPage
import com.ixrelor.core.api.ConfigurationCommand
import com.ixrelor.core.api.ConfigurationCommandHost
import com.ixrelor.core.api.ConfigurationCommandResult
import com.ixrelor.core.api.DeviceBusiness
import com.ixrelor.core.api.FloatingUi
import com.ixrelor.core.api.HeartbeatFields
import com.ixrelor.core.api.RuntimeEnvironment
import com.ixrelor.core.api.RuntimeEnvironment.FloatingAction
import com.ixrelor.core.api.ScriptConfigPolicy
import com.ixrelor.core.api.ScriptFlow
import java.util.function.Consumer
import org.json.JSONArray
import org.json.JSONObject

class StandInRuntime : RuntimeEnvironment {
    private val flow = Flow()
    private val policy = Policy()
    private val business = Business()

    override fun scriptFlow(): ScriptFlow = flow

    override fun createFloatingUi(host: FloatingUi.Host): FloatingUi = StandInFloatingUi(host)

    override fun createFloatingBar(
        context: Context,
        state: String,
        labels: Map<String, String>,
        actionWidthDp: Int,
        textSizeSp: Int,
        textColor: Int,
        backgroundColor: Int,
        listener: Consumer<FloatingAction>,
    ): LinearLayout {
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(backgroundColor)
        }
        val width = (actionWidthDp * context.resources.displayMetrics.density).toInt()
        val actions = when (state) {
            "RUNNING" -> listOf(FloatingAction.PAUSE, FloatingAction.STOP, FloatingAction.SETTINGS)
            "PAUSED", "AUTH_PAUSED" -> listOf(FloatingAction.RESUME, FloatingAction.STOP, FloatingAction.SETTINGS)
            "STOPPING" -> listOf(FloatingAction.STOP)
            else -> listOf(FloatingAction.START, FloatingAction.SETTINGS, FloatingAction.EXIT)
        }
        for (action in actions) {
            bar.addView(
                Button(context).apply {
                    text = labels.getValue(action.name.lowercase())
                    textSize = textSizeSp.toFloat()
                    setTextColor(textColor)
                    setBackgroundColor(Color.TRANSPARENT)
                    setOnClickListener { listener.accept(action) }
                },
                LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT),
            )
        }
        return bar
    }

    override fun createConfigEditor(activity: Activity, definition: JSONObject, values: Map<String, String>): RuntimeEnvironment.ConfigEditor =
        Editor(activity, definition, values)

    override fun scriptConfigPolicy(): ScriptConfigPolicy = policy

    override fun deviceBusiness(): DeviceBusiness = business

    /** States are the host's ScriptState names. AUTH_PAUSED is a stopped run, so it starts anew. */
    class Flow : ScriptFlow {
        override fun decide(command: ScriptFlow.Command, state: String, starting: Boolean, stopping: Boolean, executionConfirmed: Boolean): ScriptFlow.Operation {
            val running = state == "RUNNING"
            val paused = state == "PAUSED" || state == "AUTH_PAUSED"
            return when (command) {
                ScriptFlow.Command.START -> when {
                    starting || stopping || running -> ScriptFlow.Operation.IGNORE
                    state == "PAUSED" -> ScriptFlow.Operation.RESUME
                    else -> ScriptFlow.Operation.START
                }
                // A start stays in flight for its whole run; once the engine confirmed the
                // execution, that run can be paused and resumed.
                ScriptFlow.Command.PAUSE -> if (running && (!starting || executionConfirmed)) ScriptFlow.Operation.PAUSE else ScriptFlow.Operation.IGNORE
                ScriptFlow.Command.RESUME -> when {
                    stopping || (starting && !executionConfirmed) -> ScriptFlow.Operation.IGNORE
                    state == "PAUSED" -> ScriptFlow.Operation.RESUME
                    running || starting -> ScriptFlow.Operation.IGNORE
                    else -> ScriptFlow.Operation.START
                }
                // STOPPING without a stop in flight is a stop superseded by a second STOP.
                ScriptFlow.Command.STOP -> if (stopping || starting || running || paused || state == "STOPPING") ScriptFlow.Operation.STOP else ScriptFlow.Operation.IGNORE
                ScriptFlow.Command.RESTART -> when {
                    stopping -> ScriptFlow.Operation.IGNORE
                    starting || running || paused -> ScriptFlow.Operation.RESTART
                    else -> ScriptFlow.Operation.START
                }
            }
        }

        override fun result(event: ScriptFlow.Event, message: String?): ScriptFlow.Result = when (event) {
            ScriptFlow.Event.START -> ScriptFlow.Result("RUNNING", "started", message)
            ScriptFlow.Event.PAUSED -> ScriptFlow.Result("PAUSED", "paused", message ?: "已暂停")
            ScriptFlow.Event.RESUMED -> ScriptFlow.Result("RUNNING", "resumed", message)
            ScriptFlow.Event.STOPPING -> ScriptFlow.Result("STOPPING", "stopping", message ?: "正在停止")
            ScriptFlow.Event.STOPPED -> ScriptFlow.Result("STOPPED", "stopped", message ?: "已停止")
            ScriptFlow.Event.RESTARTING -> ScriptFlow.Result("STOPPING", "restarting", message ?: "正在重启")
            ScriptFlow.Event.RESTART_COMPLETED -> ScriptFlow.Result("IDLE", "restart completed", message)
            ScriptFlow.Event.EXPIRED -> ScriptFlow.Result("AUTH_EXPIRED", "authorization expired", message)
            ScriptFlow.Event.FAILED -> ScriptFlow.Result("FAILED", "failed", message)
        }
    }

    /**
     * The persisted script config is the page text
     * {"pages":[{"title":..,"function":..,"fields":[{"id":..,"key":..,"label":..,"type":..}]}]};
     * each field is stored in config.txt under its key.
     */
    class Policy : ScriptConfigPolicy {
        @Volatile
        private var idsByKey: Map<String, String> = emptyMap()

        // The package knows its scripts' schema, so stored keys map to field ids before any parse.
        init {
            parse(MAIN_CONFIG)
        }

        override fun fieldId(storageKey: String): String = idsByKey[storageKey] ?: storageKey

        override fun parse(source: String): ConfigCatalog {
            val pagesJson = JSONObject(source).getJSONArray("pages")
            val pages = ArrayList<ConfigPage>()
            val fields = LinkedHashMap<String, String>()
            for (index in 0 until pagesJson.length()) {
                val page = pagesJson.getJSONObject(index)
                val pageFields = page.getJSONArray("fields")
                for (fieldIndex in 0 until pageFields.length()) {
                    val field = pageFields.getJSONObject(fieldIndex)
                    val id = field.getString("id")
                    fields[id] = field.optString("key", id)
                }
                pages += ConfigPage(page.getString("title"), page.getString("function"), page)
            }
            idsByKey = fields.entries.associate { (id, key) -> key to id }
            return ConfigCatalog(pages, fields)
        }
    }

    /** One page: a labelled input per field; text, number, switch or choice. */
    class Editor(activity: Activity, definition: JSONObject, values: Map<String, String>) : RuntimeEnvironment.ConfigEditor {
        private val root = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        private val readers = LinkedHashMap<String, () -> String>()

        init {
            root.addView(TextView(activity).apply { text = definition.optString("title") })
            val fields = definition.getJSONArray("fields")
            for (index in 0 until fields.length()) {
                val field = fields.getJSONObject(index)
                val id = field.getString("id")
                val label = field.optString("label", id)
                val value = values[id] ?: field.optString("default", "")
                when (field.optString("type", "text")) {
                    "switch" -> {
                        val box = CheckBox(activity).apply { text = label; isChecked = value == "true" }
                        root.addView(box)
                        readers[id] = { box.isChecked.toString() }
                    }
                    "choice" -> {
                        val options = field.getJSONArray("options").let { array -> (0 until array.length()).map { array.getString(it) } }
                        root.addView(TextView(activity).apply { text = label })
                        val spinner = Spinner(activity).apply {
                            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, options)
                            setSelection(options.indexOf(value).coerceAtLeast(0))
                        }
                        root.addView(spinner)
                        readers[id] = { options.getOrElse(spinner.selectedItemPosition) { "" } }
                    }
                    else -> {
                        root.addView(TextView(activity).apply { text = label })
                        val input = EditText(activity).apply {
                            setText(value)
                            if (field.optString("type") == "number") inputType = InputType.TYPE_CLASS_NUMBER
                        }
                        root.addView(input)
                        readers[id] = { input.text.toString() }
                    }
                }
            }
        }

        override fun view(): View = root

        override fun saveToDraft(draft: MutableMap<String, String>) {
            readers.forEach { (id, read) -> draft[id] = read() }
        }
    }

    class Business : DeviceBusiness {
        override fun heartbeat(state: String, executionConfirmed: Boolean, deviceName: String, deviceGroup: String): HeartbeatFields =
            HeartbeatFields(
                runtimeStatus = "READY",
                scriptStatus = if (state == "RUNNING" && !executionConfirmed) "STARTING" else state,
                networkStatus = "ONLINE",
                deviceName = deviceName,
                deviceGroup = deviceGroup,
            )

        override fun progress(phase: CommandPhase, commandType: String, detail: String): CommandProgress {
            val text = when (phase) {
                CommandPhase.RECEIVED -> "已收到命令"
                CommandPhase.RESUMED -> "继续执行命令"
                CommandPhase.RUNNING -> "正在执行命令"
                CommandPhase.DONE -> "命令执行完成"
                CommandPhase.RECEIPT_PENDING -> "等待回执"
            }
            return CommandProgress(phase.name, if (detail.isBlank()) "$text $commandType" else "$text $commandType：$detail")
        }

        override fun successToast(commandType: String): String = when (commandType) {
            "APPLY_SCRIPT_CONFIG" -> "脚本配置已更新"
            "APPLY_SCRIPT_CONFIG_AND_RESTART" -> "脚本配置已更新，脚本已重启"
            "APPLY_DROP_CONFIG" -> "掉落配置已更新"
            "EXECUTE_DROP", "EXECUTE_QUEUED_DROP" -> "掉落任务已执行"
            else -> "命令已完成：$commandType"
        }

        override fun terminalMessage(status: CommandTerminal, message: String): String {
            val head = when (status) {
                CommandTerminal.SUCCEEDED -> "命令成功"
                CommandTerminal.FAILED -> "命令失败"
                CommandTerminal.CANCELLED -> "命令已取消"
            }
            return if (message.isBlank()) head else "$head：$message"
        }

        override fun applyConfiguration(command: ConfigurationCommand, host: ConfigurationCommandHost): ConfigurationCommandResult {
            val saved = host.saveConfiguration()
            return when (command) {
                ConfigurationCommand.APPLY_SCRIPT_CONFIG, ConfigurationCommand.APPLY_DROP_CONFIG ->
                    ConfigurationCommandResult(true, "已保存 $saved 项配置")
                ConfigurationCommand.APPLY_SCRIPT_CONFIG_AND_RESTART, ConfigurationCommand.EXECUTE_DROP -> {
                    host.restartScript()
                    ConfigurationCommandResult(true, "已保存 $saved 项配置并重启脚本")
                }
            }
        }
    }

    companion object {
        /** The config pages of script "main" (config/main.json in the package), in this runtime's page format. */
        val MAIN_CONFIG: String = JSONObject().put(
            "pages",
            JSONArray()
                .put(
                    JSONObject().put("title", "基础设置").put("function", "basic").put(
                        "fields",
                        JSONArray()
                            .put(JSONObject().put("id", "loopCount").put("key", "loop_count").put("label", "循环次数").put("type", "number").put("default", "10"))
                            .put(JSONObject().put("id", "autoRestart").put("key", "auto_restart").put("label", "失败后自动重启").put("type", "switch").put("default", "false")),
                    ),
                )
                .put(
                    JSONObject().put("title", "路线").put("function", "route").put(
                        "fields",
                        JSONArray()
                            .put(JSONObject().put("id", "route").put("key", "route_name").put("label", "路线").put("type", "choice").put("options", JSONArray().put("东线").put("西线")).put("default", "东线"))
                            .put(JSONObject().put("id", "note").put("key", "note").put("label", "备注").put("type", "text")),
                    ),
                ),
        ).toString()
    }
}
