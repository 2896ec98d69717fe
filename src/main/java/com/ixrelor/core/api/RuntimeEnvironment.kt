package com.ixrelor.core.api

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import org.json.JSONObject
import java.util.function.Consumer

/**
 * Entry point of the downloaded runtime package. RuntimeLoader creates the class named by the
 * package manifest through its public no-argument constructor.
 */
interface RuntimeEnvironment {
    /**
     * The buttons of the floating bar.
     */
    enum class FloatingAction {
        START,
        PAUSE,
        RESUME,
        STOP,
        SETTINGS,
        AUTH,
        EXIT,
    }

    /**
     * One script config page built from its definition. saveToDraft copies the edited values into
     * the given map, keyed by field id.
     */
    interface ConfigEditor {
        fun view(): View

        fun saveToDraft(draft: MutableMap<String, String>)
    }

    fun scriptFlow(): ScriptFlow?

    fun createFloatingUi(host: FloatingUi.Host): FloatingUi?

    /**
     * Builds the bar for the current script state with the installed floating appearance.
     */
    fun createFloatingBar(
        context: Context,
        state: String,
        labels: Map<String, String>,
        actionWidthDp: Int,
        textSizeSp: Int,
        textColor: Int,
        backgroundColor: Int,
        listener: Consumer<FloatingAction>,
    ): LinearLayout

    fun createConfigEditor(activity: Activity, definition: JSONObject, values: Map<String, String>): ConfigEditor

    fun scriptConfigPolicy(): ScriptConfigPolicy

    fun deviceBusiness(): DeviceBusiness
}
