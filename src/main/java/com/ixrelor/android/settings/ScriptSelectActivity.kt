/*
 * Builds the whole screen in code, with no layout resource: a vertical list holding a label with
 * the saved entry's label, then one button per entry of ScriptEntries.BUILTIN_ENTRIES, all inside
 * a scroll view. A tap stores the chosen entry through ScriptEntries.saveScriptEntry before the
 * toast and finish, so the choice is kept after the screen closes.
 */
package com.ixrelor.android.settings

import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import app.script.ScriptEntries

/**
 * Chooses the script entry: the current one is shown, and tapping a builtin entry saves it and
 * closes the screen.
 */
class ScriptSelectActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addView(TextView(this).apply {
            text = "当前脚本：${ScriptEntries.loadScriptEntry(this@ScriptSelectActivity).label}"
            textSize = 16f
        })
        ScriptEntries.BUILTIN_ENTRIES.forEach { entry ->
            container.addView(Button(this).apply {
                text = entry.label
                // Shows each label as written instead of upper-cased.
                isAllCaps = false
                setOnClickListener {
                    ScriptEntries.saveScriptEntry(this@ScriptSelectActivity, entry)
                    Toast.makeText(this@ScriptSelectActivity, "已选择${entry.label}", Toast.LENGTH_SHORT).show()
                    finish()
                }
            })
        }
        setContentView(ScrollView(this).apply { addView(container) })
    }
}
