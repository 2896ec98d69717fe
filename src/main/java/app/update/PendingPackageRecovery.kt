package app.update

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Moves pending.json pointers that no longer parse aside as pending.damaged.json, so a retried
 * check can stage the package again.
 */
object PendingPackageRecovery {
    fun recoverDamagedPending(context: Context): Boolean =
        synchronized(HotUpdateStore) {
            var recovered = false
            File(context.filesDir, "hot_update/components").listFiles().orEmpty().forEach { directory ->
                val pending = File(directory, "pending.json")
                if (!pending.isFile) return@forEach
                val damaged = runCatching { HotUpdateStore.parseOffer(JSONObject(pending.readText(Charsets.UTF_8))) }.isFailure
                if (damaged) {
                    val target = File(directory, "pending.damaged.json")
                    target.delete()
                    check(pending.renameTo(target)) { "cannot move damaged ${pending.path}" }
                    recovered = true
                }
            }
            recovered
        }
}
