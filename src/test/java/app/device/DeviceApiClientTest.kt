/*
 * Checks DeviceApiClient and DeviceIdentityStore under Robolectric against a DeviceServer that is
 * started before each test and closed after it. Some tests need answers that DeviceServer does not
 * give. For those, fakeServer starts a JDK HttpServer, records each requested path in requested,
 * and is stopped in stopServers. transferLicense refuses the main thread, so tests call it through
 * offMainThread or a worker thread while they drive the main looper by hand. The
 * DeviceIdentityService tests take only a Context, so serviceContext must first write the server's
 * URL into ServerSettings.
 */
package app.device

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import app.license.ErrorMessages
import app.update.RuntimeLoader
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.util.Collections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.DeviceServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeviceApiClientTest {
    private lateinit var server: DeviceServer
    private lateinit var client: DeviceApiClient
    /**
     * Stays null unless a test calls fakeServer, so stopServers stops only a server that was
     * actually started.
     */
    private var fake: HttpServer? = null
    /**
     * Synchronized because the HttpServer handler thread appends to it while the test thread reads
     * it. JUnit builds a new instance per test, so it starts empty every time.
     */
    private val requested = Collections.synchronizedList(ArrayList<String>())

    @Before
    fun startServer() {
        server = DeviceServer(0).start()
        // Built from server.baseUrl, so it can only be created after start() has returned the
        // running server.
        client = DeviceApiClient(server.baseUrl)
    }

    @After
    fun stopServers() {
        server.close()
        fake?.stop(0)
    }

    /**
     * Every field except deviceId is fixed. Callers use the deviceId from the server's result
     * rather than the one they passed in.
     */
    private fun register(deviceId: String): DeviceRegisterResult = client.registerDevice(
        DeviceRegisterRequest(
            deviceId = deviceId,
            installInstanceId = "install-1",
            clientDeviceId = "android-1",
            fingerprintHash = DeviceIdentityStore.sha256Hex("fingerprint"),
            deviceName = "",
            deviceGroup = "",
            resolution = "1080x1920",
            dpi = "420",
            updatePublicKeyBase64 = "a2V5",
            updateRecoveryToken = "token-1"
        )
    )

    /** A server answering [status] with [body] (or the body [paths] gives for the path), for answers the stand-in never sends. */
    private fun fakeServer(status: Int, body: String, paths: Map<String, String> = emptyMap()): DeviceApiClient {
        // Port 0 lets the system pick a free loopback port, which is read back from
        // http.address.port when the client URL is built.
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // One root context serves every path. A path found in paths gets its own body, any other
        // path gets body, and all of them get the same status.
        http.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requested += path
            val bytes = (paths[path] ?: body).toByteArray(Charsets.UTF_8)
            // The exact byte count is sent as the content length, and closing responseBody through
            // use ends the exchange.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
        fake = http
        return DeviceApiClient("http://127.0.0.1:${http.address.port}/")
    }

    private fun <T> offMainThread(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps the failure as a value, so getOrThrow rethrows it on the calling
        // thread.
        val thread = Thread { result = runCatching(block) }
        thread.start()
        // join gives the test thread a consistent view of result. If the worker is still running
        // after 20 seconds, result is null and the !! fails instead of the test hanging.
        thread.join(20_000)
        return result!!.getOrThrow()
    }

    @Test
    fun bindsToGroupAndActivationIsRefused() {
        val deviceId = register("a0000000000001").deviceId
        val bind = client.bindDeviceControl(ControlBindRequest(deviceId, "123456", "柜台机"))
        assertEquals(ControlBindResult("123456", "测试一组", "柜台机", true), bind)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // transferLicense throws on the main thread (see transferRefusesTheMainThread), so here it
        // runs on a worker.
        val answer = offMainThread { client.transferLicense(activity, AuthCheckRequest(deviceId, "K-TEST-1")) }
        assertFalse(answer.authorized)
        assertEquals("K-TEST-1", answer.licenseKey)
        // The refusal comes back as a result with authorized false and the key echoed. Only the
        // translated text of its message is compared.
        assertEquals("授权码不存在", ErrorMessages.translateMessage(answer.message))
    }

    @Test
    fun serverErrorMessageReachesCallerUntouched() {
        val deviceId = register("a0000000000002").deviceId
        try {
            client.bindDeviceControl(ControlBindRequest(deviceId, "000000", ""))
            fail("unknown control code was accepted")
        } catch (error: RequiredMessageException) {
            // The server's error text is exposed unchanged both as message and as serverMessage.
            assertEquals("control code not found", error.message)
            assertEquals("control code not found", error.serverMessage)
        }
    }

    @Test
    fun unsuccessfulEnvelopeOnHttp200IsAnError() {
        // HTTP 200 with success false must still throw. The message comes from the envelope, and
        // describeError maps it to the user-facing text.
        val api = fakeServer(200, """{"success":false,"message":"database unavailable","data":null}""")
        val error = runCatching { api.resetDevice("a0000000000003", "a2V5") }.exceptionOrNull()
        assertEquals("database unavailable", error?.message)
        assertEquals("服务器数据库暂时不可用", ErrorMessages.describeError(error!!))
    }

    @Test
    fun errorBodyThatIsNotJsonGivesFixedMessage() {
        // A 502 with an HTML body has no readable error, so the client throws
        // RequiredMessageException carrying a fixed message instead.
        val api = fakeServer(502, "<html>bad gateway</html>")
        val error = runCatching { api.queryDeviceAlias("a0000000000004", "123456") }.exceptionOrNull()
        assertTrue(error is RequiredMessageException)
        assertEquals("服务器未返回有效的错误说明", error?.message)
    }

    @Test
    fun transportFailureIsWrappedWithItsCause() {
        // The port is read while the server is still open; closing it afterwards makes the
        // connection attempt fail.
        val port = server.port
        server.close()
        val error = runCatching { DeviceApiClient("http://127.0.0.1:$port").checkServerHealth() }.exceptionOrNull()
        assertTrue(error is RequiredMessageException)
        assertNotNull(error?.cause)
        // A transport failure has no server text; the underlying exception survives as cause.
        assertNull((error as RequiredMessageException).serverMessage)
        assertEquals("连接服务器失败", ErrorMessages.describeError(error))
    }

    @Test
    fun bindingStatusRejectsCodeThatIsNotSixDigits() {
        // success is true, but controlCode has five digits, so the binding data is rejected with a
        // fixed message.
        val api = fakeServer(200, """{"success":true,"message":"ok","data":{"bound":true,"controlCode":"12345","deviceName":"x"}}""")
        val error = runCatching { api.queryControlBinding("a0000000000005", "token") }.exceptionOrNull()
        assertEquals("群控绑定状态数据异常", error?.message)
    }

    @Test
    fun refusalOfStatusIsTranslated() {
        val deviceId = register("a0000000000006").deviceId
        // A refused status is returned as a result rather than thrown.
        val status = client.queryDeviceStatus(AuthStatusRequest(deviceId))
        assertFalse(status.authorized)
        assertEquals("当前设备没有有效授权", ErrorMessages.translateMessage(status.message))
    }

    @Test
    fun timeoutWithoutMessageReadsAsTimeout() {
        // The exception's message is null, so describeError must pick its text from the exception
        // type alone.
        assertEquals("连接服务器超时", ErrorMessages.describeError(SocketTimeoutException()))
    }

    @Test
    fun transferRefusesTheMainThread() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Called on the test's main thread, so it throws IllegalStateException instead of blocking
        // there.
        val error = runCatching { client.transferLicense(activity, AuthCheckRequest("a0000000000007", "K")) }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
    }

    @Test
    fun deviceIdIsCreatedOnceInGeneratedForm() {
        val context = RuntimeEnvironment.getApplication()
        val store = DeviceIdentityStore(context)
        val id = store.getDeviceId()
        // Generated form: a lowercase a followed by 14 lowercase letters or digits. The id is
        // passed as the assertion message so a failure shows it.
        assertTrue(id, Regex("a[a-z0-9]{14}").matches(id))
        // A second store on the same context returns the same id, so the first one was persisted
        // rather than generated again.
        assertEquals(id, DeviceIdentityStore(context).getDeviceId())
    }

    @Test
    fun storedIdOfAnotherFormIsNotUsed() {
        val context = RuntimeEnvironment.getApplication()
        val store = DeviceIdentityStore(context)
        // commit writes synchronously. The capital A breaks the pattern, so the stored value is
        // ignored and getDeviceId generates a matching one.
        store.preferences.edit().putString("device_id", "A00000000000000").commit()
        assertNull(store.readStoredDeviceId())
        assertTrue(Regex("a[a-z0-9]{14}").matches(store.getDeviceId()))
    }

    @Test
    fun dropRunResultIsKeptOnlyForTheWaitingRun() {
        val context = RuntimeEnvironment.getApplication()
        val local = DeviceApiClient(context)
        val command = DeviceCommand(7, "a0000000000008", "EXECUTE_QUEUED_DROP", "{}", "DELIVERED")
        // Stored in WAITING_DROP with run id run-1. Only a result for that run may complete it.
        val record = PendingCommandRecord(command, "WAITING_DROP", 1, "", "", "", 100L, "run-1")
        assertTrue(local.savePendingCommand(record, replacing = true))

        // run-2 does not match the stored run id, so the call fails and the record is left as it
        // was.
        assertTrue(runCatching { local.commandResult(PollCommandResultRequest(command.deviceId, "run-2", "SUCCEEDED")) }.isFailure)
        // The matching run moves the record to TERMINAL_RECEIPT_PENDING. Code and message are
        // joined as "code: message".
        local.commandResult(PollCommandResultRequest(command.deviceId, "run-1", "FAILED", "RUNTIME_RESTORE_UNCERTAIN", "boom"))

        val stored = local.loadPendingCommand()!!
        assertEquals("TERMINAL_RECEIPT_PENDING", stored.localStatus)
        assertEquals("FAILED", stored.resultStatus)
        assertEquals("RUNTIME_RESTORE_UNCERTAIN: boom", stored.resultMessage)
    }

    private fun serviceContext(): Application {
        val context = RuntimeEnvironment.getApplication()
        // RuntimeLoader is initialized and the base URL stored before any DeviceIdentityService
        // call reads them.
        RuntimeLoader.initialize(context)
        ServerSettings.setBaseUrl(context, server.baseUrl)
        return context
    }

    @Test
    fun bindThroughServiceRegistersAndStoresCode() {
        val context = serviceContext()
        val store = DeviceIdentityStore(context)
        // Registers the device, binds code 123456 and keeps that code in the store;
        // readGroupControlStatus then reports it.
        val result = DeviceIdentityService.registerControl(context, store.getDeviceId(), "123456", "")
        assertEquals("测试一组", result.groupName)
        assertEquals("123456", store.getControlCode())
        assertEquals("123456", DeviceIdentityService.readGroupControlStatus(context)?.controlCode)
    }

    @Test
    fun resetSwitchesToServerIssuedId() {
        val context = serviceContext()
        val store = DeviceIdentityStore(context)
        val oldId = store.getDeviceId()
        DeviceIdentityService.registerControl(context, oldId, "234567", "")

        // Binding first means the reset must also clear the stored control code, not only change
        // the id.
        val reset = DeviceIdentityService.resetDeviceIdentity(context, oldId)
        assertNull(reset.localError)
        assertTrue(reset.deviceId != oldId && Regex("a[a-z0-9]{14}").matches(reset.deviceId))
        assertEquals(reset.deviceId, store.getDeviceId())
        // Once the reset completes, the pending reset id is back to empty.
        assertEquals("", store.getPendingResetDeviceId())
        assertEquals("", store.getControlCode())
    }

    @Test
    fun cancelledTransferSendsNoConfirm() {
        // Only /api/auth/transfer/prepare gets this preview; any other path would get an empty
        // JSON object.
        val preview = """{"success":true,"message":"ok","data":{"transferRequired":true,"preview":{"confirmId":"c-1",
            "sourceDeviceId":"a0000000000009","remainingSeconds":200000,"expireAt":"2027-01-01","targetExpireAt":"",
            "cards":[{"licenseType":"MONTH","licenseKey":"K-9","expireAt":"2027-01-01"}]}}}"""
        val api = fakeServer(200, "{}", mapOf("/api/auth/transfer/prepare" to preview))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var outcome: Result<AuthCheckResult>? = null
        // transferLicense blocks while it waits for the user's choice, so it runs on a worker and
        // its outcome is kept as a Result.
        val worker = Thread { outcome = runCatching { api.transferLicense(activity, AuthCheckRequest("a0000000000010", "K-9")) } }
        worker.start()
        // The confirmation dialog is posted to the main looper. The loop idles that looper every
        // 20 ms until the dialog exists or the worker has ended.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()!!
        // Each card is listed as its number, type, key and expiry.
        assertTrue(shadowOf(dialog).message.contains("1. MONTH K-9 到期 2027-01-01"))
        // The negative button cancels. Idling the looper delivers the click, and the worker then
        // ends with the fixed cancel message.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        worker.join(10_000)
        assertEquals("已取消转移", outcome?.exceptionOrNull()?.message)
        // Only the prepare request reached the server, so cancelling sent no confirm request.
        assertEquals(listOf("/api/auth/transfer/prepare"), requested.toList())
    }
}
