package app.script

import app.control.RunSessionTask
import app.update.PreparedScript
import app.update.UpdateOffer

/**
 * Pairs the chosen update offer, which may be null, with the task that authorizes the native
 * start.
 */
internal data class ScriptStartPreparation(
    val updateOffer: UpdateOffer?,
    val authorizeNativeStart: RunSessionTask
) {
    /** The script checked before the start, which the startup hook activates. */
    var preparedScript: PreparedScript? = null
        private set

    /** The run session, whose call authorizes the native start. */
    val runSession: RunSessionTask
        get() = authorizeNativeStart

    constructor(preparedScript: PreparedScript, runSession: RunSessionTask) : this(preparedScript.offer, runSession) {
        this.preparedScript = preparedScript
    }
}
