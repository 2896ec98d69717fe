package app.dranorel

/**
 * 配置快照：授权码、控制码、设备名称、设备分组与日志级别。
 *
 * 这里只负责承载配置结果。
 */
data class Snapshot(
    val licenseKey: String,
    val controlCode: String,
    val deviceName: String,
    val deviceGroup: String,
    val logLevel: String,
)
