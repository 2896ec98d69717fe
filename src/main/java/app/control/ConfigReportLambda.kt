package app.control

import app.dranorel.Snapshot

/**
 * SocketBytesHandler passes this to runIfDeviceUnchanged for snapshot modes 0 to 2.
 */
class ConfigReportLambda : () -> Any? {
    @JvmField val mode: Int
    @JvmField val owner: Snapshot

    constructor(snapshot: Snapshot, mode: Int) {
        this.mode = mode
        owner = snapshot
    }

    // Every mode yields a copy of the snapshot with the license key cleared
    override fun invoke(): Any? {
        return owner.copy(licenseKey = "")
    }
}
