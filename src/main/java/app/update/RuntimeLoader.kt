package app.update

import android.content.Context
import com.ixrelor.core.api.RuntimeEnvironment
import dalvik.system.DexClassLoader
import diagnostics.Logger
import org.json.JSONObject
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * The runtime package in use by this process, with the class loader that loaded it.
 */
class LoadedRuntime(
    val offer: UpdateOffer,
    val environment: RuntimeEnvironment,
    val classLoader: ClassLoader,
) {
    val versionName: String get() = offer.version
}

/**
 * Holds the device update key pair (app private files) and loads the installed runtime-env
 * package: the class its manifest names in "environmentClass", through a DexClassLoader over the
 * package's plain zip whose parent is the app's class loader.
 */
object RuntimeLoader {
    @Volatile
    var loadedRuntime: LoadedRuntime? = null
        private set

    @Volatile
    private var privateKey: PrivateKey? = null

    @Volatile
    private var publicKeyBase64: String? = null

    /** Reads the update key pair, creating it on first use. */
    @Synchronized
    fun initialize(context: Context) {
        if (privateKey != null) return
        val directory = File(context.applicationContext.filesDir, "hot_update").apply { mkdirs() }
        val privateFile = File(directory, "update-key.pk8")
        val publicFile = File(directory, "update-key.pub")
        if (!privateFile.isFile || !publicFile.isFile) {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            publicFile.writeBytes(pair.public.encoded)
            privateFile.writeBytes(pair.private.encoded)
        }
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(privateFile.readBytes()))
        publicKeyBase64 = Base64.getEncoder().encodeToString(publicFile.readBytes())
    }

    /** The device update public key (X.509, base64) the server wraps content keys for. */
    fun getPublicKeyBase64(): String = checkNotNull(publicKeyBase64) { "更新密钥尚未初始化" }

    /** Unwraps an AES content key wrapped for this device's update key. */
    fun unwrapContentKey(wrapped: ByteArray): ByteArray {
        val key = checkNotNull(privateKey) { "更新密钥尚未初始化" }
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
        )
        return cipher.doFinal(wrapped)
    }

    /**
     * Loads the current runtime-env package once per process; null when none is installed.
     */
    @Synchronized
    fun load(context: Context): LoadedRuntime? {
        initialize(context)
        loadedRuntime?.let { return it }
        val applicationContext = context.applicationContext
        val offer = HotUpdateStore.readJsonFile(applicationContext, "runtime-env", "current.json")
            ?.let(HotUpdateStore::parseOffer)
            ?: return null
        val className = JSONObject(offer.manifestJson).getString("environmentClass")
        val runtimeZip = File(HotUpdateStore.versionDirectory(applicationContext, offer.componentId, offer.versionCode), "runtime.zip")
        if (!runtimeZip.isFile) HotUpdateStore.extractPackage(applicationContext, offer)
        val classLoader = DexClassLoader(
            runtimeZip.absolutePath,
            File(applicationContext.codeCacheDir, "runtime-env").apply { mkdirs() }.absolutePath,
            null,
            RuntimeLoader::class.java.classLoader,
        )
        val environment = classLoader.loadClass(className).getDeclaredConstructor().newInstance() as RuntimeEnvironment
        Logger.logInfo("Runtime package loaded: ${offer.version} (${offer.packageId})")
        return LoadedRuntime(offer, environment, classLoader).also { loadedRuntime = it }
    }

    /**
     * App start: activates a staged runtime, then loads the current one. A load failure is thrown;
     * the caller decides on rollback (HotUpdateStore.failActivation).
     */
    @Synchronized
    fun loadInstalled(context: Context): LoadedRuntime? {
        initialize(context)
        RuntimeInstaller.activatePendingRuntime(context)
        return load(context)
    }
}
