package app.update

/**
 * One update package as the server offers it (see HotUpdateStore for the format). taskId is null
 * for public bootstrap offers. version is the version name.
 */
data class UpdateOffer(
    val taskId: Long?,
    val componentId: String,
    val version: String,
    val versionCode: Long,
    val packageId: String,
    val activationMode: String,
    val size: Long,
    val sha256: String,
    val nonceBase64: String,
    val wrappedContentKeyBase64: String,
    val manifestJson: String,
    val signatureBase64: String,
    val signingKeyId: String,
    val healthCheckPath: String,
    val downloadPath: String,
) {
}
