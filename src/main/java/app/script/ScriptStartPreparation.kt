package app.script

import app.control.RunSessionTask
import app.update.UpdateOffer

/**
 * Pairs the chosen update offer, which may be null, with the task that authorizes the native
 * start.
 */
internal data class ScriptStartPreparation(
    val updateOffer: UpdateOffer?,
    val authorizeNativeStart: RunSessionTask
)
