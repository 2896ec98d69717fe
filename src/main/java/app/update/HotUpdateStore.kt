package app.update

import android.content.Context
import android.os.SystemClock
import app.control.RunSessionTask
import app.device.DeviceApiClient
import app.device.MultiTaskLambda
import app.license.AtomicFiles
import app.license.FloatingConfigParser
import app.script.ScriptManager
import diagnostics.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Component store for update packages, under filesDir/hot_update/components/<componentId>/:
 * current.json (active offer), pending.json (staged offer), previous.json (rollback target),
 * quarantine.json (refused package ids), activation-report.json / failure-report.json (results the
 * server has not yet accepted) and versions/<versionCode>/ with package.bin (encrypted as
 * downloaded), metadata.json and, once activated, files/ (plain entries) and runtime.zip.
 *
 * Package format:
 * - The device sends its RSA update public key (RuntimeLoader.getPublicKeyBase64, X.509, base64).
 * - package.bin = AES-256/GCM (128-bit tag, IV = nonceBase64, AAD = packageId) of a zip; the AES key
 *   comes RSA-OAEP (SHA-256, MGF1-SHA-256) wrapped for the device key in wrappedContentKeyBase64.
 * - signatureBase64 = SHA256withECDSA by the trusted key [TRUSTED_UPDATE_KEY_BASE64] over
 *   "freeman-update-v1", componentId, versionName, versionCode, packageId, activationMode,
 *   encryptedSize, encryptedSha256, nonceBase64, healthCheckPath, signingKeyId, manifestJson
 *   joined by "\n".
 * - encryptedSize and encryptedSha256 (lowercase hex) describe package.bin.
 * - manifestJson: runtime-env {"environmentClass": ...} with the icons of [floatingIconPaths];
 *   floating-ui with floating.properties; scripts {"scriptFormat": "lua53-source" | "lua53-bytecode"}.
 */
object HotUpdateStore {
    const val SIGNING_KEY_ID = "freeman-update-1"

    /** Public half of the update signing key (EC P-256, X.509 DER, base64). */
    const val TRUSTED_UPDATE_KEY_BASE64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEDtwd5MqH4gz97GQOcbe7pbDSs0y14Sw5cqqdGckqToCZF91yaMVh0LcvgdVdkRu5SXri4jQWE/S3NlfbV47Fsw=="

    private const val SIGNATURE_DOMAIN = "freeman-update-v1"
    private val componentIdPattern = Regex("[a-z0-9][a-z0-9._-]{0,63}")
    private val packageIdPattern = Regex("[A-Za-z0-9._-]{1,128}")
    private val sha256Pattern = Regex("[0-9a-fA-F]{64}")

    /** Icons every runtime-env package carries for the floating bar. */
    val floatingIconPaths: Set<String> =
        listOf("ball", "start", "pause", "resume", "stop", "settings", "exit")
            .mapTo(LinkedHashSet()) { "ui/floating/$it.png" }

    fun scriptComponentId(scriptId: String): String = "script-$scriptId"

    fun isScriptComponent(componentId: String): Boolean =
        componentId.startsWith("script-") || componentId == "lua-main"

    /** Script packages prove themselves only once the script runs (observeActivation). */
    fun hasDeferredHealthCheck(componentId: String): Boolean = isScriptComponent(componentId)

    private fun componentsDir(context: Context): File = File(context.filesDir, "hot_update/components")

    fun componentFile(context: Context, componentId: String, name: String): File =
        File(File(componentsDir(context), componentId), name)

    fun versionDirectory(context: Context, componentId: String, versionCode: Long): File =
        componentFile(context, componentId, "versions/$versionCode")

    private fun packageFile(context: Context, offer: UpdateOffer): File =
        File(versionDirectory(context, offer.componentId, offer.versionCode), "package.bin")

    // ---- JSON ----

    fun toJson(offer: UpdateOffer): JSONObject =
        JSONObject()
            .put("taskId", offer.taskId ?: JSONObject.NULL)
            .put("componentId", offer.componentId)
            .put("versionName", offer.version)
            .put("versionCode", offer.versionCode)
            .put("packageId", offer.packageId)
            .put("activationMode", offer.activationMode)
            .put("encryptedSize", offer.size)
            .put("encryptedSha256", offer.sha256)
            .put("nonceBase64", offer.nonceBase64)
            .put("wrappedContentKeyBase64", offer.wrappedContentKeyBase64)
            .put("manifestJson", offer.manifestJson)
            .put("signatureBase64", offer.signatureBase64)
            .put("signingKeyId", offer.signingKeyId)
            .put("healthCheckPath", offer.healthCheckPath)
            .put("downloadPath", offer.downloadPath)

    fun parseTaskId(json: JSONObject): Long? = if (json.isNull("taskId")) null else json.getLong("taskId")

    fun parseOffer(json: JSONObject): UpdateOffer = DeviceApiClient.parseUpdatePackage(json, parseTaskId(json))

    /** Null when the file does not exist; a damaged file throws JSONException. */
    fun readJsonFile(context: Context, componentId: String, name: String): JSONObject? {
        val file = componentFile(context, componentId, name)
        return if (file.isFile) JSONObject(file.readText(Charsets.UTF_8)) else null
    }

    fun writeJsonFile(file: File, json: JSONObject) {
        AtomicFiles.writeAtomically(file, json.toString())
    }

    fun copyFileAtomic(source: File, target: File) {
        target.parentFile?.mkdirs()
        val temporary = File(target.parentFile, target.name + ".tmp")
        Files.copy(source.toPath(), temporary.toPath(), StandardCopyOption.REPLACE_EXISTING)
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }

    private fun readOffer(context: Context, componentId: String, name: String): UpdateOffer? =
        readJsonFile(context, componentId, name)?.let(::parseOffer)

    // ---- offer checks ----

    fun validateOffer(offer: UpdateOffer) {
        require(componentIdPattern.matches(offer.componentId)) { "invalid update component: ${offer.componentId}" }
        require(packageIdPattern.matches(offer.packageId)) { "invalid update package id" }
        require(offer.versionCode > 0) { "invalid update version code" }
        require(offer.size in 1L..268_435_472L) { "invalid update package size" }
        require(sha256Pattern.matches(offer.sha256)) { "invalid update package sha256" }
        require(listOf(offer.version, offer.activationMode, offer.healthCheckPath).none { '\n' in it }) {
            "invalid update offer text"
        }
        JSONObject(offer.manifestJson)
    }

    fun matchesOffer(json: JSONObject, offer: UpdateOffer): Boolean =
        json.optString("componentId") == offer.componentId &&
            json.optLong("versionCode") == offer.versionCode &&
            json.optString("packageId") == offer.packageId &&
            json.optString("encryptedSha256").equals(offer.sha256, ignoreCase = true)

    fun isOfferInstalled(context: Context, offer: UpdateOffer): Boolean {
        val current = readJsonFile(context, offer.componentId, "current.json") ?: return false
        return matchesOffer(current, offer) && packageFile(context, offer).isFile
    }

    fun isSameVersionInstalled(context: Context, offer: UpdateOffer): Boolean {
        val current = readJsonFile(context, offer.componentId, "current.json") ?: return false
        return current.optLong("versionCode") == offer.versionCode && packageFile(context, offer).isFile
    }

    fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun signedText(offer: UpdateOffer): String =
        listOf(
            SIGNATURE_DOMAIN,
            offer.componentId,
            offer.version,
            offer.versionCode.toString(),
            offer.packageId,
            offer.activationMode,
            offer.size.toString(),
            offer.sha256.lowercase(),
            offer.nonceBase64,
            offer.healthCheckPath,
            offer.signingKeyId,
            offer.manifestJson,
        ).joinToString("\n")

    /** Throws SecurityException unless the trusted update key signed this offer. */
    fun verifySignature(offer: UpdateOffer) {
        if (offer.signingKeyId != SIGNING_KEY_ID) {
            throw SecurityException("unknown update signing key: ${offer.signingKeyId}")
        }
        val key = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(TRUSTED_UPDATE_KEY_BASE64)))
        val valid = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(signedText(offer).toByteArray(Charsets.UTF_8))
                verify(Base64.getDecoder().decode(offer.signatureBase64))
            }
        }.getOrDefault(false)
        if (!valid) throw SecurityException("update package signature invalid")
    }

    // ---- decryption ----

    /** The plain zip of a staged or installed package. Callers wipe it when done. */
    fun loadDecryptedPackage(context: Context, offer: UpdateOffer): ByteArray {
        val encrypted = packageFile(context, offer).readBytes()
        val contentKey = RuntimeLoader.unwrapContentKey(Base64.getDecoder().decode(offer.wrappedContentKeyBase64))
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(contentKey, "AES"),
                GCMParameterSpec(128, Base64.getDecoder().decode(offer.nonceBase64)),
            )
            cipher.updateAAD(offer.packageId.toByteArray(Charsets.UTF_8))
            return cipher.doFinal(encrypted)
        } finally {
            contentKey.fill(0)
        }
    }

    /** Decrypts into a temporary file in the cache; the caller deletes it. */
    fun decryptToTempFile(context: Context, offer: UpdateOffer): File {
        val directory = File(context.cacheDir, "hot_update").apply { mkdirs() }
        val file = File.createTempFile("package-", ".zip", directory)
        val plain = loadDecryptedPackage(context, offer)
        try {
            file.writeBytes(plain)
        } catch (error: Exception) {
            file.delete()
            throw error
        } finally {
            plain.fill(0)
        }
        return file
    }

    private fun zipEntries(plain: ByteArray): Map<String, ByteArray> {
        val entries = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(plain)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                if (!entry.isDirectory) entries[entry.name.trimStart('/')] = zip.readBytes()
                entry = zip.nextEntry
            }
        }
        return entries
    }

    /**
     * Decrypts the staged package and checks what its component needs: the health entry, the
     * runtime class and floating icons, or a parsable floating.properties.
     */
    fun validatePackage(context: Context, offer: UpdateOffer) {
        val plain = loadDecryptedPackage(context, offer)
        val entries = try {
            zipEntries(plain)
        } finally {
            plain.fill(0)
        }
        check(entries.isNotEmpty()) { "update package is empty" }
        if (offer.healthCheckPath.isNotBlank()) {
            check(entries.containsKey(offer.healthCheckPath)) { "update package lacks ${offer.healthCheckPath}" }
        }
        when (offer.componentId) {
            "runtime-env" -> {
                check(JSONObject(offer.manifestJson).optString("environmentClass").isNotBlank()) {
                    "runtime package names no environment class"
                }
                val missing = floatingIconPaths.filterNot(entries::containsKey)
                check(missing.isEmpty()) { "runtime package lacks ${missing.joinToString()}" }
            }
            "floating-ui" -> FloatingConfigParser.parse(
                checkNotNull(entries["floating.properties"]) { "floating-ui package lacks floating.properties" }
                    .toString(Charsets.UTF_8),
            )
        }
    }

    /**
     * Writes the plain entries of a non-script package to files/ and, for runtime-env, the plain
     * zip as a read-only runtime.zip for the class loader.
     */
    fun extractPackage(context: Context, offer: UpdateOffer) {
        val versionDir = versionDirectory(context, offer.componentId, offer.versionCode)
        val plain = loadDecryptedPackage(context, offer)
        try {
            val filesDir = File(versionDir, "files")
            filesDir.deleteRecursively()
            val root = filesDir.canonicalPath + File.separator
            for ((name, bytes) in zipEntries(plain)) {
                val target = File(filesDir, name)
                check(target.canonicalPath.startsWith(root)) { "invalid package entry: $name" }
                target.parentFile?.mkdirs()
                target.writeBytes(bytes)
            }
            if (offer.componentId == "runtime-env") {
                val runtimeZip = File(versionDir, "runtime.zip")
                runtimeZip.delete()
                runtimeZip.writeBytes(plain)
                runtimeZip.setReadOnly()
            }
        } finally {
            plain.fill(0)
        }
    }

    // ---- staging ----

    /** True when the offer is installed, or staged as pending with its full download on disk. */
    fun isAlreadyStaged(context: Context, offer: UpdateOffer): Boolean =
        MultiTaskLambda(3, context, offer).invoke() as Boolean

    /** Checks sha256 and signature of the download, then stores it and records it in pending.json. */
    fun verifyAndStage(context: Context, offer: UpdateOffer, file: File) {
        RunSessionTask(context, offer, file, 3).invoke()
    }

    /**
     * Binds a staged package to the device task that asked for it, so activation reports reach
     * that task. A package that is already current is reported as activated instead.
     */
    fun markStaged(context: Context, offer: UpdateOffer) {
        synchronized(this) {
            val pending = readJsonFile(context, offer.componentId, "pending.json")
            if (pending != null && matchesOffer(pending, offer)) {
                writeJsonFile(componentFile(context, offer.componentId, "pending.json"), toJson(offer))
                return
            }
            val current = readJsonFile(context, offer.componentId, "current.json")
            if (current != null && matchesOffer(current, offer)) {
                writeJsonFile(
                    componentFile(context, offer.componentId, ReportKind.ACTIVATION.fileName),
                    toJson(offer).put("healthPassed", true),
                )
            }
        }
    }

    fun getPackageWrittenAt(context: Context, offer: UpdateOffer): Long? =
        packageFile(context, offer).takeIf { it.isFile }?.lastModified()

    // ---- state queries ----

    private fun componentIds(context: Context): List<String> =
        componentsDir(context).listFiles().orEmpty().filter { it.isDirectory }.map { it.name }.sorted()

    fun getComponentVersions(context: Context): Map<String, Long> =
        synchronized(this) {
            componentIds(context).mapNotNull { id ->
                readJsonFile(context, id, "current.json")?.let { id to it.getLong("versionCode") }
            }.toMap()
        }

    fun getInstalledVersionCode(context: Context, componentId: String): Long? =
        readJsonFile(context, componentId, "current.json")?.getLong("versionCode")

    fun getCurrentVersionName(context: Context, componentId: String): String? =
        readJsonFile(context, componentId, "current.json")?.getString("versionName")

    fun getPendingVersionName(context: Context, componentId: String): String? =
        readJsonFile(context, componentId, "pending.json")?.getString("versionName")

    fun listQuarantined(context: Context): List<String> =
        synchronized(this) {
            componentIds(context).flatMap { id ->
                val array = readJsonFile(context, id, "quarantine.json")?.optJSONArray("packageIds")
                    ?: return@flatMap emptyList<String>()
                (0 until array.length()).map(array::getString)
            }
        }

    fun hasCurrentRuntime(context: Context): Boolean = componentFile(context, "runtime-env", "current.json").isFile

    fun hasPendingRuntime(context: Context): Boolean = componentFile(context, "runtime-env", "pending.json").isFile

    /** A current or staged package of the script (or, for main, of the legacy lua-main). */
    fun hasScriptInstalled(context: Context, scriptId: String): Boolean {
        val ids = listOfNotNull(scriptComponentId(scriptId), "lua-main".takeIf { scriptId == "main" })
        return ids.any { id ->
            listOf("current.json", "pending.json").any { name ->
                readOffer(context, id, name)?.let { packageFile(context, it).isFile } == true
            }
        }
    }

    /**
     * Takes over a package installed under the legacy lua-main name for script-main, so both
     * names show the same version.
     */
    fun syncKnownComponent(context: Context, componentId: String) {
        if (componentId != scriptComponentId("main")) return
        synchronized(this) {
            if (componentFile(context, componentId, "current.json").exists()) return
            val legacy = readOffer(context, "lua-main", "current.json") ?: return
            val source = versionDirectory(context, "lua-main", legacy.versionCode)
            if (!File(source, "package.bin").isFile) return
            source.copyRecursively(versionDirectory(context, componentId, legacy.versionCode), overwrite = true)
            writeJsonFile(componentFile(context, componentId, "current.json"), toJson(legacy.copy(componentId = componentId)))
        }
    }

    /** A file of the current package of a non-script component; null when absent. */
    fun resolveRuntimeFile(context: Context, componentId: String, path: String): File? {
        val offer = synchronized(this) { readOffer(context, componentId, "current.json") } ?: return null
        val filesDir = File(versionDirectory(context, offer.componentId, offer.versionCode), "files")
        if (!filesDir.isDirectory) extractPackage(context, offer)
        return File(filesDir, path).takeIf { it.isFile }
    }

    // ---- activation, rollback, reports ----

    /**
     * Moves pending.json to current.json after validating the package, keeping the old current as
     * previous.json. A package that fails is quarantined and its pending pointer dropped; for a
     * script that ends the start with HotUpdateActivationException.
     */
    fun activateComponent(context: Context, componentId: String): UpdateOffer? =
        synchronized(this) {
            val offer = readOffer(context, componentId, "pending.json") ?: return null
            try {
                validatePackage(context, offer)
                if (!isScriptComponent(componentId)) extractPackage(context, offer)
            } catch (error: Exception) {
                quarantine(context, offer)
                writeFailureReport(context, offer, "FAILED", "package activation failed: ${error.message}")
                componentFile(context, componentId, "pending.json").delete()
                if (isScriptComponent(componentId)) {
                    throw HotUpdateActivationException("脚本包激活失败：${error.message}", error)
                }
                Logger.logErrorWithCause("Hot update activation of $componentId failed", error)
                return null
            }
            val current = componentFile(context, componentId, "current.json")
            val previous = readJsonFile(context, componentId, "current.json")
            if (previous != null && !matchesOffer(previous, offer)) {
                writeJsonFile(componentFile(context, componentId, "previous.json"), previous)
            }
            writeJsonFile(current, toJson(offer))
            componentFile(context, componentId, "pending.json").delete()
            if (offer.taskId != null) {
                writeJsonFile(
                    componentFile(context, componentId, ReportKind.ACTIVATION.fileName),
                    toJson(offer).put("healthPassed", !hasDeferredHealthCheck(componentId)),
                )
            }
            pruneVersions(context, componentId)
            offer
        }

    /** Keeps only the version directories of current, previous and pending. */
    private fun pruneVersions(context: Context, componentId: String) {
        val kept = listOf("current.json", "previous.json", "pending.json").mapNotNull { name ->
            readJsonFile(context, componentId, name)?.getLong("versionCode")?.toString()
        }.toSet()
        componentFile(context, componentId, "versions").listFiles().orEmpty()
            .filter { it.name !in kept }
            .forEach { it.deleteRecursively() }
    }

    /**
     * Activates the pending packages a script start uses: the script (and legacy lua-main for
     * main), floating-ui, and runtime-env while no runtime is loaded in this process.
     */
    fun activatePending(context: Context, scriptId: String): List<UpdateOffer> {
        val componentIds = buildList {
            add(scriptComponentId(scriptId))
            if (scriptId == "main") add("lua-main")
            add("floating-ui")
            if (RuntimeLoader.loadedRuntime == null) add("runtime-env")
        }
        val activated = componentIds.mapNotNull { activateComponent(context, it) }
        if (activated.any { it.componentId == "runtime-env" }) {
            try {
                RuntimeLoader.load(context)
            } catch (error: Exception) {
                failActivation(context, "runtime-env", "runtime package load failed: ${error.message}")
                throw error
            }
        }
        return activated
    }

    private fun quarantine(context: Context, offer: UpdateOffer) {
        val file = componentFile(context, offer.componentId, "quarantine.json")
        val json = readJsonFile(context, offer.componentId, "quarantine.json") ?: JSONObject().put("packageIds", JSONArray())
        val ids = json.getJSONArray("packageIds")
        if ((0 until ids.length()).none { ids.getString(it) == offer.packageId }) ids.put(offer.packageId)
        writeJsonFile(file, json)
    }

    private fun writeFailureReport(context: Context, offer: UpdateOffer, status: String, message: String) {
        if (offer.taskId == null) return
        writeJsonFile(
            componentFile(context, offer.componentId, ReportKind.FAILURE.fileName),
            toJson(offer).put("failureStatus", status).put("failureMessage", message),
        )
    }

    /**
     * Quarantines the current package and restores previous.json. Returns true when an older
     * package was restored; without one the component is left uninstalled and false is returned.
     */
    fun failActivation(context: Context, componentId: String, reason: String): Boolean =
        synchronized(this) {
            val offer = readOffer(context, componentId, "current.json") ?: return false
            quarantine(context, offer)
            val previous = readOffer(context, componentId, "previous.json")
            val current = componentFile(context, componentId, "current.json")
            val rolledBack = previous != null && packageFile(context, previous).isFile
            if (rolledBack) {
                writeJsonFile(current, toJson(previous!!))
            } else {
                current.delete()
            }
            componentFile(context, componentId, "previous.json").delete()
            componentFile(context, componentId, ReportKind.ACTIVATION.fileName).delete()
            writeFailureReport(context, offer, if (rolledBack) "ROLLED_BACK" else "FAILED", reason)
            rolledBack
        }

    fun readActivationReport(context: Context, componentId: String): UpdateOffer? =
        synchronized(this) { readOffer(context, componentId, ReportKind.ACTIVATION.fileName) }

    /** Removes a report file once the server accepted it, if it still belongs to this offer. */
    fun clearConfirmed(context: Context, offer: UpdateOffer, kind: ReportKind) {
        synchronized(this) {
            val json = readJsonFile(context, offer.componentId, kind.fileName) ?: return
            if (json.optString("packageId") == offer.packageId && parseTaskId(json) == offer.taskId) {
                componentFile(context, offer.componentId, kind.fileName).delete()
            }
        }
    }

    /**
     * Waits up to two minutes for the script started with a fresh package to be confirmed running,
     * then records and reports its health. A rollback in between ends the watch.
     */
    fun observeActivation(context: Context, offer: UpdateOffer) {
        val deadline = SystemClock.elapsedRealtime() + 120_000L
        while (SystemClock.elapsedRealtime() < deadline) {
            if (HotUpdateManager.activeComponent.get() != offer.componentId) return
            val status = ScriptManager.currentStatus()
            if (status.state.name == "RUNNING" && status.executionConfirmed) {
                synchronized(this) {
                    val report = readJsonFile(context, offer.componentId, ReportKind.ACTIVATION.fileName) ?: return
                    writeJsonFile(
                        componentFile(context, offer.componentId, ReportKind.ACTIVATION.fileName),
                        report.put("healthPassed", true),
                    )
                }
                if (HotUpdateManager.reportEvent(context, offer, "health-ok", "SUCCEEDED", 100, "script running with activated package")) {
                    clearConfirmed(context, offer, ReportKind.ACTIVATION)
                }
                return
            }
            Thread.sleep(1_000L)
        }
        Logger.logWarn("Hot update health not confirmed for ${offer.componentId} ${offer.version}")
    }
}
