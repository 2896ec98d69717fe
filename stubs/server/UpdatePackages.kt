// Part of the device-server stand-in: the update packages it publishes (runtime-env, floating-ui
// and the main script), each zip encrypted for the asking device's update key and its offer
// signed with the stand-in signing key, in the app's update format (read by app.update.HotUpdateStore).
package stubs.server

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import stubs.runtime.StandInRuntime

class UpdatePackages(keyFile: File = File(System.getProperty("stubs.dir", "stubs"), "update-signing-key.txt")) {
    class Published(
        val componentId: String,
        val versionName: String,
        val versionCode: Long,
        val manifestJson: String,
        val healthCheckPath: String,
        val zip: ByteArray,
    )

    private val signingKey = KeyFactory.getInstance("EC").generatePrivate(
        PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyFile.readLines().first { it.isNotBlank() && !it.startsWith("#") }.trim())),
    )
    private val random = SecureRandom()
    private val published = LinkedHashMap<String, Published>()
    /** Offers already built, by package id; a device asking again gets the same package. */
    private val built = ConcurrentHashMap<String, JSONObject>()
    private val files = ConcurrentHashMap<String, ByteArray>()

    init {
        val icons = listOf("ball", "start", "pause", "resume", "stop", "settings", "exit")
        publish(
            "runtime-env", "1.0.0", 1,
            JSONObject().put("environmentClass", "stubs.runtime.StandInRuntime").toString(),
            "ui/floating/ball.png",
            icons.associate { "ui/floating/$it.png" to png(icons.indexOf(it)) } + ("config/main.json" to StandInRuntime.MAIN_CONFIG.toByteArray()),
        )
        publish(
            "floating-ui", "1.0.0", 1, "{}", "floating.properties",
            mapOf("floating.properties" to FLOATING_PROPERTIES.toByteArray()),
        )
        publish(
            "script-main", "1.0.0", 1, JSONObject().put("scriptFormat", "lua53-source").toString(), "lua/old/main.lua",
            mapOf(
                "lua/old/main.lua" to MAIN_SCRIPT.toByteArray(),
                "lua/compat/freeman_old_api_bulk_smoke.lua" to SMOKE_SCRIPT.toByteArray(),
                "queuedDropResult.lua" to QUEUED_DROP_RESULT.toByteArray(),
            ),
        )
    }

    fun componentIds(): List<String> = synchronized(published) { published.keys.toList() }

    /** Adds or replaces the package a component is offered from. */
    fun publish(componentId: String, versionName: String, versionCode: Long, manifestJson: String, healthCheckPath: String, entries: Map<String, ByteArray>) {
        val zip = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zipOut ->
                entries.forEach { (name, bytes) ->
                    zipOut.putNextEntry(ZipEntry(name))
                    zipOut.write(bytes)
                    zipOut.closeEntry()
                }
            }
        }.toByteArray()
        synchronized(published) { published[componentId] = Published(componentId, versionName, versionCode, manifestJson, healthCheckPath, zip) }
    }

    /**
     * The offer of a component for a device key, or null when there is none, the device already
     * has that version or has quarantined the package.
     */
    fun offer(componentId: String, currentVersionCode: Long?, quarantined: Set<String>, devicePublicKeyBase64: String): JSONObject? {
        val pkg = synchronized(published) { published[componentId] } ?: return null
        if (pkg.versionCode == currentVersionCode) return null
        val packageId = "${pkg.componentId}-${pkg.versionCode}-${sha256(devicePublicKeyBase64.toByteArray()).take(12)}"
        if (packageId in quarantined) return null
        val offer = built.computeIfAbsent(packageId) { build(pkg, it, devicePublicKeyBase64) }
        return JSONObject(offer.toString())
    }

    fun download(packageId: String): ByteArray? = files[packageId]

    private fun build(pkg: Published, packageId: String, devicePublicKeyBase64: String): JSONObject {
        val contentKey = ByteArray(32).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val encrypted = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(contentKey, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(packageId.toByteArray(Charsets.UTF_8))
            doFinal(pkg.zip)
        }
        val deviceKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(devicePublicKeyBase64)))
        val wrapped = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
            init(Cipher.ENCRYPT_MODE, deviceKey, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
            doFinal(contentKey)
        }
        val encoder = Base64.getEncoder()
        val sha = sha256(encrypted)
        val nonceBase64 = encoder.encodeToString(nonce)
        val signed = listOf(
            "freeman-update-v1", pkg.componentId, pkg.versionName, pkg.versionCode.toString(), packageId, ACTIVATION_MODE,
            encrypted.size.toString(), sha, nonceBase64, pkg.healthCheckPath, SIGNING_KEY_ID, pkg.manifestJson,
        ).joinToString("\n")
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(signingKey)
            update(signed.toByteArray(Charsets.UTF_8))
            sign()
        }
        files[packageId] = encrypted
        return JSONObject()
            .put("componentId", pkg.componentId)
            .put("versionName", pkg.versionName)
            .put("versionCode", pkg.versionCode)
            .put("packageId", packageId)
            .put("activationMode", ACTIVATION_MODE)
            .put("encryptedSize", encrypted.size.toLong())
            .put("encryptedSha256", sha)
            .put("nonceBase64", nonceBase64)
            .put("wrappedContentKeyBase64", encoder.encodeToString(wrapped))
            .put("manifestJson", pkg.manifestJson)
            .put("signatureBase64", encoder.encodeToString(signature))
            .put("signingKeyId", SIGNING_KEY_ID)
            .put("healthCheckPath", pkg.healthCheckPath)
            .put("downloadPath", DeviceServer.DOWNLOAD_PREFIX + packageId)
    }

    companion object {
        const val SIGNING_KEY_ID = "freeman-update-1"
        const val ACTIVATION_MODE = "next-start"

        val FLOATING_PROPERTIES = """
            schemaVersion=1
            start=开始
            pause=暂停
            resume=继续
            stop=结束
            settings=设置
            exit=收起
            actionWidthDp=52
            textSizeSp=14
            textColor=#FFFFFFFF
            backgroundColor=#DD1B5E20
        """.trimIndent() + "\n"

        const val MAIN_SCRIPT = "-- stand-in script package, script main\n" +
            "for i = 1, 3 do\n" +
            "  print(\"main loop \" .. i)\n" +
            "end\n"

        /** The module a queued drop run's prelude requires: it reports how the drop ended. */
        const val QUEUED_DROP_RESULT = "-- stand-in script package, queued drop result\n" +
            "return function(ok, message)\n" +
            "  freemanReportDropResult(__freemanDropRunId, ok, message or \"\")\n" +
            "end\n"

        const val SMOKE_SCRIPT = "-- stand-in script package, smoke entry of script main\n" +
            "local ok = type(print) == \"function\" and type(string.format) == \"function\"\n" +
            "print(string.format(\"smoke %s\", ok and \"ok\" or \"failed\"))\n"

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A plain 16x16 one-colour PNG, the colour picked by index. */
        private fun png(index: Int): ByteArray {
            val rgb = intArrayOf(0x2E7D32, 0x1565C0, 0xF9A825, 0x00838F, 0xC62828, 0x6A1B9A, 0x424242)[index % 7]
            val raw = ByteArrayOutputStream()
            repeat(16) {
                raw.write(0)
                repeat(16) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
            }
            val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
            val compressed = ByteArrayOutputStream().also { out ->
                val buffer = ByteArray(4096)
                while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
            }.toByteArray()
            val out = ByteArrayOutputStream()
            out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
            fun chunk(type: String, data: ByteArray) {
                val typed = type.toByteArray(Charsets.US_ASCII) + data
                out.write(int32(data.size))
                out.write(typed)
                out.write(int32(CRC32().apply { update(typed) }.value.toInt()))
            }
            chunk("IHDR", int32(16) + int32(16) + byteArrayOf(8, 2, 0, 0, 0))
            chunk("IDAT", compressed)
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }

        private fun int32(value: Int) = byteArrayOf((value ushr 24).toByte(), (value ushr 16).toByte(), (value ushr 8).toByte(), value.toByte())
    }
}
