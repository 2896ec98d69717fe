/*
 * Formats the current instant as Asia/Shanghai wall-clock text to the second, whatever the
 * device's own time zone is.
 */
package app.clock

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object Timestamps {
    private val shanghaiZone: ZoneId = ZoneId.of("Asia/Shanghai")
    private val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    fun formatNow(): String =
        OffsetDateTime.now().atZoneSameInstant(shanghaiZone).format(formatter)
}
