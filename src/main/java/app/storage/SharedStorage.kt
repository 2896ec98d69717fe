/*
 * Picks and prepares a freeman storage tree on external storage and caches it for the process.
 * initialize tries candidate roots in order, keeps the first one it can create and write to,
 * copies legacy data into it and caches it. requirePaths returns the cache or initializes on
 * demand. grantStoragePermissions is the fallback when no root works: under a root session it
 * grants storage access and creates the directories, then retries initialize and throws if that
 * still fails.
 */
package app.storage

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Environment
import app.input.tap.RootOutcome
import app.input.tap.RootProcessManager
import diagnostics.Logger
import java.io.File
import java.util.concurrent.atomic.AtomicReference

object SharedStorage {
    /**
     * Null until initialize succeeds; nothing here clears it afterwards, so later calls get the
     * same paths.
     */
    val cachedPaths = AtomicReference<FreemanStoragePaths>()

    /**
     * Returns null after logging a warning if any directory cannot be made or the write probe
     * fails.
     */
    fun prepareRoot(root: File): FreemanStoragePaths? {
        val paths = FreemanStoragePaths(
            root,
            File(root, "config"),
            File(root, "log"),
            File(root, "scripts"),
            File(root, "backup"),
            File(root, "exports"),
        )
        val resources = File(root, "res")
        return runCatching {
            listOf(root, paths.config, paths.log, paths.scripts, paths.backup, paths.exports, resources, File(paths.exports, "snapshots")).forEach {
                require(it.isDirectory || it.mkdirs()) { "Cannot create $it" }
            }
            // Confirm the root is really writable, not just present.
            val probe = File(paths.root, ".write_test_${android.os.Process.myPid()}")
            probe.writeText("ok")
            require(probe.readText() == "ok")
            require(probe.delete())
            paths
        }.onFailure {
            Logger.logWarn("Shared storage candidate unavailable: root=${root.absolutePath}, reason=${it.message}")
        }.getOrNull()
    }

    /**
     * Copies each existing legacy directory into its new place, and several sources may feed one
     * target. A file already at its destination is kept, so earlier entries in the list win over
     * later ones.
     */
    fun migrateLegacy(application: Application, paths: FreemanStoragePaths) {
        val legacy = File(application.filesDir, "freeman")
        val resources = File(paths.root, "res")
        listOf(
            File(paths.root, "logs") to paths.log,
            File(paths.exports, "resources") to resources,
            File(application.filesDir, "snapshots") to File(paths.exports, "snapshots"),
            File(legacy, "config") to paths.config,
            File(legacy, "logs") to paths.log,
            File(legacy, "log") to paths.log,
            File(legacy, "res") to resources,
            File(legacy, "exports/resources") to resources,
            File(legacy, "scripts") to paths.scripts,
            File(legacy, "backup") to paths.backup,
            File(legacy, "exports") to paths.exports,
        ).forEach { (source, target) ->
            if (!source.isDirectory || source.canonicalFile == target.canonicalFile) return@forEach
            require(target.isDirectory || target.mkdirs()) { "Cannot create migration target $target" }
            source.walkTopDown()
                .filter { it.isFile }
                .forEach { file ->
                    val relative = file.relativeTo(source)
                    val destination = File(target, relative.path)
                    // Sources are never deleted, so a rerun only copies files that are still
                    // missing.
                    if (!destination.exists()) {
                        require(destination.parentFile?.isDirectory == true || destination.parentFile?.mkdirs() == true) {
                            "Cannot create migration directory ${destination.parentFile}"
                        }
                        file.copyTo(destination)
                    }
                }
            Logger.logInfo("Migrated legacy directory: $source -> $target")
        }
    }

    /**
     * The mounted external storage directory comes first, then fixed paths, each with a freeman
     * child. Paths that resolve to the same canonical file, such as /sdcard/freeman linked to
     * /storage/emulated/0/freeman, are kept once, and the absolute path is used when canonicalPath
     * throws.
     */
    fun candidateRoots(): List<File> {
        val candidates = buildList {
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) add(Environment.getExternalStorageDirectory())
            add(File("/storage/emulated/0"))
            add(File("/sdcard"))
            add(File("/mnt/sdcard"))
        }.map { File(it, "freeman") }

        return candidates.distinctBy { runCatching { it.canonicalPath }.getOrDefault(it.absolutePath) }
    }

    // Wraps the value in single quotes for the shell, escaping embedded quotes.
    fun shellQuote(path: String): String {
        // Example: a'b becomes 'a'\''b', which closes the quote, adds an escaped quote and
        // reopens.
        return "'" + path.replace("'", "'\\''") + "'"
    }

    /**
     * Returns at once if storage already initializes. Otherwise it escalates through root and
     * either leaves cachedPaths set or throws SharedStorageException.
     */
    fun grantStoragePermissions(application: Application) {
        if (initialize(application)) {
            requireNotNull(cachedPaths.get())
            return
        }
        val sdk = Build.VERSION.SDK_INT
        val packageName = application.packageName
        val safePackage = shellQuote(packageName)
        val roots = candidateRoots()
        // Each candidate root expands to eight directories, so a single mkdir -p covers every
        // root.
        val resourceDirs = roots.flatMap { root ->
            listOf(root, File(root, "config"), File(root, "log"), File(root, "scripts"), File(root, "backup"), File(root, "exports"), File(root, "exports/snapshots"), File(root, "res"))
        }
        val command = StringBuilder()
        // Up to Android 10 it grants the old read and write permissions, adding legacy storage
        // mode on exactly Q. Newer versions get the all-files access app op instead.
        if (sdk <= Build.VERSION_CODES.Q) {
            command.append("pm grant $safePackage android.permission.READ_EXTERNAL_STORAGE && ")
            command.append("pm grant $safePackage android.permission.WRITE_EXTERNAL_STORAGE && ")
            command.append("appops set $safePackage READ_EXTERNAL_STORAGE allow && ")
            command.append("appops set $safePackage WRITE_EXTERNAL_STORAGE allow && ")
            if (sdk == Build.VERSION_CODES.Q) command.append("appops set --uid $safePackage LEGACY_STORAGE allow && ")
        } else {
            command.append("appops set --uid $safePackage MANAGE_EXTERNAL_STORAGE allow && ")
        }
        // Every step is chained with &&, so mkdir and chmod run only if all grants succeeded.
        command.append("mkdir -p ")
            .append(resourceDirs.joinToString(" ") { shellQuote(it.absolutePath) })
            .append(" && chmod -R 0775 ")
            .append(roots.joinToString(" ") { shellQuote(it.absolutePath) })

        val result = synchronized(RootProcessManager.LOCK) {
            if (!RootProcessManager.startSession(application)) {
                RootOutcome.AUTHORIZATION_FAILED
            } else {
                try {
                    // This first script only checks that the shell runs as uid 0, and it gets a
                    // longer time argument than the real command.
                    val authorized = RootProcessManager.executeScript(application, "test \"$(id -u)\" = 0", 60L)
                    when {
                        !authorized -> {
                            RootProcessManager.stopSession()
                            Logger.logWarnWithModule("root", "未能确认超级用户授权")
                            RootOutcome.AUTHORIZATION_FAILED
                        }
                        !RootProcessManager.executeScript(application, command.toString(), 5L) -> {
                            RootProcessManager.stopSession()
                            RootOutcome.COMMAND_FAILED
                        }
                        else -> RootOutcome.SUCCESS
                    }
                } finally {
                    RootProcessManager.restoreFloatingWindows(application)
                }
            }
        }
        // A successful command is not enough: initialize must now find a writable root, and
        // otherwise the outcome only chooses the error message.
        if (initialize(application)) {
            requireNotNull(cachedPaths.get())
            return
        }
        val message = when (result) {
            RootOutcome.AUTHORIZATION_FAILED -> "未能确认 root 授权，请检查模拟器的 root 开关和超级用户授权后重试。"
            RootOutcome.COMMAND_FAILED -> "已获得 root 权限，但共享目录准备失败，请检查存储权限后重试。"
            RootOutcome.SUCCESS -> "应用仍无法读写 /storage/emulated/0/freeman，请检查存储权限后重试。"
        }
        Logger.logErrorWithCause(message, null)
        throw SharedStorageException(message)
    }

    /**
     * Synchronized so two threads cannot both probe and migrate; the second one finds the cached
     * paths.
     */
    @Synchronized
    fun initialize(application: Application): Boolean {
        cachedPaths.get()?.let { return true }
        val paths = candidateRoots().asSequence()
            .mapNotNull { prepareRoot(it) }
            .firstOrNull() ?: return false
        // Migration runs before caching, so if it throws, nothing is cached and a later call
        // retries.
        migrateLegacy(application, paths)
        cachedPaths.set(paths)
        return true
    }

    fun requirePaths(context: Context): FreemanStoragePaths {
        cachedPaths.get()?.let { return it }
        if (!initialize(context.applicationContext as Application)) {
            throw SharedStorageException("共享目录尚不可读写，请打开自由人完成授权。")
        }
        return requireNotNull(cachedPaths.get())
    }
}
