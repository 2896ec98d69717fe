package app.update

/**
 * The two report files a component keeps until the server has accepted them.
 */
enum class ReportKind(val fileName: String) {
    ACTIVATION("activation-report.json"),
    FAILURE("failure-report.json"),
}
