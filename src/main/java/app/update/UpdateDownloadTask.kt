/*
 * Downloads an update offer's file into a target file and reports progress from 10 to 35. The
 * request goes to the API base URL plus the offer's path, and any initial 3xx answer is resolved
 * before a 2xx body is streamed to disk. The declared size limits the stream, and the final file
 * length must equal it.
 */
package app.update

import app.device.DeviceApiClient
import app.device.RequiredMessageException
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class UpdateDownloadTask(
    private val apiClient: DeviceApiClient,
    private val offer: UpdateOffer,
    private val deviceId: String?,
    private val target: File,
    private val onProgress: (Int, String) -> Unit,
    private val title: String,
) : () -> Unit {
    override fun invoke() {
        // Starting at 10 means the first chunks, which still map to progress 10, send no message.
        val progress = DownloadProgressReporter(10, onProgress, title, offer)
        val size = offer.size
        // A positive size keeps the progress division from dividing by zero; anything above
        // 268,435,472 bytes is rejected.
        require(size in 1L..268_435_472L) { "invalid update download size" }
        // trimEnd avoids a double slash when the base URL ends in '/', and downloadPath is
        // appended as it is.
        val url = "${apiClient.baseUrl.trimEnd('/')}${offer.downloadPath}"
        var connection = (URL(url).openConnection() as HttpURLConnection).apply {
            setRequestMethod("GET")
            setConnectTimeout(5000)
            setReadTimeout(120000)
            setInstanceFollowRedirects(false)
            setRequestProperty("Accept", "application/octet-stream")
            if (deviceId != null) {
                setRequestProperty("X-Freeman-Device-Id", deviceId)
            }
        }
        try {
            var code = connection.responseCode
            // One redirect is followed by hand; the device id header is not sent to its target.
            if (code in 300..399) {
                val location = connection.getHeaderField("Location")
                    ?: throw RequiredMessageException("update redirect has no location", null)
                connection.disconnect()
                // Location is resolved against the original URL, so relative redirect targets
                // work.
                connection = (URL(URL(url), location).openConnection() as HttpURLConnection).apply {
                    setRequestMethod("GET")
                    setConnectTimeout(5000)
                    setReadTimeout(120000)
                    // From here on, the platform follows any further redirects automatically.
                    setInstanceFollowRedirects(true)
                    setRequestProperty("Accept", "application/octet-stream")
                }
                code = connection.responseCode
            }
            if (code !in 200..299) {
                throw RequiredMessageException("update download http=$code", null)
            }
            target.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(8192)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read == -1) {
                            break
                        }
                        total += read.toLong()
                        // This stops as soon as the stream passes the declared size, before the
                        // extra bytes are written.
                        if (total > size) {
                            throw RequiredMessageException("update download exceeds declared size", null)
                        }
                        output.write(buffer, 0, read)
                        progress(total, size)
                    }
                }
            }
            // A stream that ends early also fails here, because the file length must match the
            // declared size exactly.
            if (target.length() != size) {
                throw RequiredMessageException("update download size mismatch", null)
            }
        } finally {
            connection.disconnect()
        }
    }
}
