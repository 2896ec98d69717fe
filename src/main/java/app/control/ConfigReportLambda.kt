package app.control

import app.dranorel.Snapshot

/**
 * SocketBytesHandler passes this to runIfDeviceUnchanged for snapshot modes 0 to 2.
 */
class ConfigReportLambda : () -> Any? {
    @JvmField val mode: Int
    @JvmField val snapshot: Snapshot

    constructor(snapshot: Snapshot, mode: Int) {
        this.mode = mode
        this.snapshot = snapshot
    }

    // Every mode yields a copy of the snapshot with the license key cleared
    override fun invoke(): Any? {
        return snapshot.copy(licenseKey = "")
    }
}
