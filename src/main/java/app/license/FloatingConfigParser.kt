/*
 * Parses floating-control appearance from properties text and rejects anything that does not
 * exactly match schema 1. It returns the labels, two sizes and two packed colours.
 */
package app.license

import java.io.StringReader
import java.util.Properties

object FloatingConfigParser {
    private val labelKeys = setOf("start", "pause", "resume", "stop", "settings", "exit")
    private val allKeys = labelKeys + setOf(
        "schemaVersion",
        "actionWidthDp",
        "textSizeSp",
        "textColor",
        "backgroundColor",
    )

    fun parse(text: String): R.FloatingAppearance {
        val values: Properties = R.SchemaProperties().apply { load(StringReader(text)) }
        // The key set must equal allKeys exactly, so a missing or extra key fails.
        require(values.stringPropertyNames() == allKeys) {
            "floating configuration fields do not match schema 1"
        }
        require(values.getProperty("schemaVersion") == "1") {
            "unsupported floating configuration schema"
        }
        val labels = labelKeys.associateWith { key ->
            values.getProperty(key).also { value ->
                require(value.isNotBlank() && value.length <= 12 && '\n' !in value) {
                    "invalid floating label: $key"
                }
            }
        }
        // Non-numeric text throws NumberFormatException before the range check.
        val actionWidth = values.getProperty("actionWidthDp").toInt()
        val textSize = values.getProperty("textSizeSp").toInt()
        require(actionWidth in 24..100 && textSize in 8..24) {
            "floating dimensions out of range"
        }
        val colors = listOf("textColor", "backgroundColor").map { key ->
            val value = values.getProperty(key)
            require(value.matches(Regex("#[0-9a-fA-F]{8}"))) {
                "invalid floating color: $key"
            }
            // The value is parsed as Long because 8 hex digits can exceed Int; for example,
            // "#FF000000" gives 4278190080, which toInt wraps to -16777216.
            value.substring(1).toLong(16).toInt()
        }
        return R.FloatingAppearance(labels, actionWidth, textSize, colors[0], colors[1])
    }
}
