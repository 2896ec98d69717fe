/*
 * Exercises HotUpdateStore staging, activation, rollback and runtime loading with UpdatePackages
 * packages signed for the device key that RuntimeLoader.initialize sets up before each test. offer
 * parses an offer the way DeviceApiClient does and writes its download to the cache dir, and tests
 * tamper with the bytes or the offer to see verification refuse before anything is staged. Staged
 * packages leave a pending.json pointer per component, which activation consumes.
 */
package app.update

import android.app.Application
import app.device.DeviceApiClient
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.json.JSONObject
import stubs.server.DeviceServer
import stubs.server.UpdatePackages
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

/** The component store against packages built by the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateStoreTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * One package set per test instance, so each test starts from the packages it publishes
     * itself.
     */
    private val packages = UpdatePackages()

    @Before
    fun deviceKey() = RuntimeLoader.initialize(context)

    private fun offer(componentId: String): Pair<UpdateOffer, File> {
        // The offer is bound to this device's public key, so verification uses the key initialized
        // before the test.
        val json = checkNotNull(packages.offer(componentId, null, emptySet(), RuntimeLoader.getPublicKeyBase64()))
        val offer = DeviceApiClient.parseUpdatePackage(json, null)
        val file = File(context.cacheDir, "${offer.packageId}.bin").apply { writeBytes(packages.download(offer.packageId)!!) }
        return offer to file
    }

    private fun pending(componentId: String) = HotUpdateStore.componentFile(context, componentId, "pending.json")

    @Test
    fun packageWithWrongSha256IsRefusedAndNotStaged() {
        val (offer, file) = offer("floating-ui")
        // Adding one to the first byte changes the file's digest, so the SHA-256 check must fail.
        file.writeBytes(file.readBytes().also { it[0] = (it[0] + 1).toByte() })
        assertThrows(IllegalArgumentException::class.java) { HotUpdateStore.verifyAndStage(context, offer, file) }
        assertFalse(pending("floating-ui").exists())
        // A refused package leaves neither a pending pointer nor a version directory.
        assertFalse(HotUpdateStore.versionDirectory(context, "floating-ui", offer.versionCode).exists())
    }

    @Test
    fun offerWithBrokenSignatureIsRefusedAndNotStaged() {
        val (offer, file) = offer("floating-ui")
        // Changing the version alone leaves the signature over the original fields, so the
        // signature check fails.
        val forged = offer.copy(version = "9.9.9")
        assertThrows(SecurityException::class.java) { HotUpdateStore.verifyAndStage(context, forged, file) }
        assertFalse(pending("floating-ui").exists())
    }

    @Test
    fun scriptActivatedBeforeStartRollsBackAfterAFailedStart() {
        val (first, firstFile) = offer("script-main")
        HotUpdateStore.verifyAndStage(context, first, firstFile)
        assertTrue(pending("script-main").exists())
        assertTrue(HotUpdateManager.activateBeforeStart(context, "main", "run-1", System.currentTimeMillis()))
        // Activation consumes the pending pointer.
        assertFalse(pending("script-main").exists())

        packages.publish("script-main", "2.0.0", 2, "{\"scriptFormat\":\"lua53-source\"}", "main.lua", mapOf("main.lua" to "print(2)".toByteArray()))
        val (second, secondFile) = offer("script-main")
        HotUpdateStore.verifyAndStage(context, second, secondFile)
        assertTrue(HotUpdateManager.activateBeforeStart(context, "main", "run-2", System.currentTimeMillis()))
        // Versions now map script-main to 2; rolling back after a failed start returns it to 1 and
        // quarantines the second package.
        assertEquals(mapOf("script-main" to 2L), HotUpdateStore.getComponentVersions(context))

        assertTrue(HotUpdateManager.rollbackAfterFailure(context, "start failed"))
        assertEquals(mapOf("script-main" to 1L), HotUpdateStore.getComponentVersions(context))
        assertEquals(listOf(second.packageId), HotUpdateStore.listQuarantined(context))
    }

    @Test
    fun backgroundCheckStagesTheDeviceTaskAndReportsItsProgress() {
        DeviceServer().start().use { server ->
            val api = DeviceApiClient(server.baseUrl)
            // Registering with the update key lets the server sign offers for this device.
            val deviceId = api.postJson(
                "/api/device/register",
                JSONObject().put("deviceId", "a12345678901234").put("updatePublicKeyBase64", RuntimeLoader.getPublicKeyBase64()),
            ).getString("deviceId")
            val offer = checkNotNull(HotUpdateManager.checkUpdates(context, api, deviceId, "script-main", NoopCallback.INSTANCE))
            // The background check stages the offer, whose pending pointer records the same offer
            // and its task id.
            assertTrue(HotUpdateStore.matchesOffer(JSONObject(pending("script-main").readText()), offer))
            assertEquals(offer.taskId, HotUpdateStore.parseTaskId(JSONObject(pending("script-main").readText())))
            // The server keeps each status the device reported for the task, in order, ending in
            // waiting for a checkpoint.
            assertEquals(
                listOf("DOWNLOADING", "DOWNLOADED", "VERIFYING", "VERIFIED", "STAGED", "WAITING_CHECKPOINT"),
                server.tasks.getValue(offer.taskId!!).events.map { it.getString("status") },
            )
        }
    }

    @Test
    fun downloadFollowsARedirectToARelativeLocation() {
        val (offer, file) = offer("floating-ui")
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // /moved answers 302 with a Location holding only a path, which the download must
            // resolve against the same server.
            createContext("/moved") { it.responseHeaders.add("Location", offer.downloadPath); it.sendResponseHeaders(302, -1); it.close() }
            createContext(offer.downloadPath) { it.sendResponseHeaders(200, file.length()); it.responseBody.use { body -> body.write(file.readBytes()) } }
            start()
        }
        val target = File(context.cacheDir, "moved.bin")
        try {
            // The offer's download path is replaced with /moved so the download must follow the
            // redirect.
            UpdateDownloadTask(DeviceApiClient("http://127.0.0.1:${server.address.port}"), offer.copy(downloadPath = "/moved"), null, target, { _, _ -> }, "更新").invoke()
        } finally {
            server.stop(0)
        }
        // The bytes after the redirect match the original download exactly.
        assertArrayEquals(file.readBytes(), target.readBytes())
    }

    @Test
    fun activatedRuntimeLoadsTheClassItsManifestNames() {
        val (offer, file) = offer("runtime-env")
        HotUpdateStore.verifyAndStage(context, offer, file)
        assertTrue(RuntimeInstaller.hasPendingRuntime(context))
        // Loading picks up the pending runtime and instantiates the class its manifest names.
        val loaded = RuntimeLoader.loadInstalled(context)
        assertEquals("stubs.runtime.StandInRuntime", loaded?.environment?.javaClass?.name)
        assertTrue(HotUpdateStore.hasCurrentRuntime(context))
        // Files inside the active runtime resolve by their path within the package.
        assertNotNull(HotUpdateStore.resolveRuntimeFile(context, "runtime-env", "ui/floating/ball.png"))
    }

    @Test
    fun unreadablePendingPointerIsMovedAside() {
        // Malformed JSON in the pending pointer cannot be parsed, so recovery renames it to
        // pending.damaged.json instead of deleting it.
        pending("runtime-env").apply { parentFile!!.mkdirs() }.writeText("{ damaged")
        assertTrue(PendingPackageRecovery.recoverDamagedPending(context))
        assertFalse(pending("runtime-env").exists())
        assertTrue(HotUpdateStore.componentFile(context, "runtime-env", "pending.damaged.json").exists())
    }
}
