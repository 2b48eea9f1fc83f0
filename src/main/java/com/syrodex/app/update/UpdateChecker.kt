package com.syrodex.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.syrodex.app.contract.UpdateInfo
import com.syrodex.app.contract.UpdateStatus
import com.syrodex.app.vpn.UrlConnectionHttp
import com.syrodex.app.vpn.VpnHttp
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Android self-update flow: fetches the update manifest, downloads and verifies
 * the offered APK in a private update dir, and hands it to the Android package
 * installer. Checks run on a background schedule with freshness and retry spacing.
 *
 * The platform is abstracted behind [UpdatePlatform], the transport behind
 * [VpnHttp] and the download behind [ApkDownloader].
 */
class UpdateChecker internal constructor(
    private val platform: UpdatePlatform,
    private val http: VpnHttp,
    private val baseOrigin: String,
    /**
     * Runs immediately before the Android installer is launched. Its failures do
     * not prevent the launch.
     */
    private val beforeInstall: suspend () -> Unit,
    private val scope: CoroutineScope,
    private val downloader: ApkDownloader,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val startupDelayMs: Long = STARTUP_DELAY_MS,
    private val tickMs: Long = TICK_MS,
) {
    // SupervisorJob with an empty handler means one failed launch neither cancels the others nor
    // reaches an uncaught-exception handler.
    constructor(
        context: Context,
        beforeInstall: suspend () -> Unit = {},
    ) : this(
        platform = AndroidUpdatePlatform(context),
        http = UrlConnectionHttp(),
        baseOrigin = origin,
        beforeInstall = beforeInstall,
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> }),
        downloader = HttpsApkDownloader(),
    )

    private val mutex = Mutex()
    private val _status = MutableStateFlow(
        UpdateStatus(state = "idle", current = safe { platform.installedVersionName() }),
    )
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    /** The release offered by the last successful check. */
    private var offered: UpdateInfo? = null
    /** The downloaded, re-verified APK held for an explicit install confirmation. */
    private var readyFile: File? = null

    @Volatile private var lastCheckAt: Long? = null
    @Volatile private var lastAttemptAt: Long? = null
    @Volatile private var schedule: Job? = null

    fun currentVersion(): String = safe { platform.installedVersionName() }.orEmpty()

    /** Starts the background check schedule, only when the platform reports the
     *  updater enabled. */
    fun start() {
        // Calling start() again while the schedule runs does nothing.
        if (schedule != null) return
        // A platform error reads as disabled.
        if (safe { platform.updatesEnabled() } != true) return
        schedule = scope.launch {
            // The first check waits 15 s after start, then repeats every 15 min tick; due()
            // decides whether a tick actually fetches.
            delay(startupDelayMs)
            while (isActive) {
                checkIfDue()
                delay(tickMs)
            }
        }
    }

    /** Stop the schedule (host teardown / lifecycle). */
    fun stop() {
        schedule?.cancel()
        // Clearing the job makes onForeground() a no-op and allows start() to launch a new
        // schedule.
        schedule = null
    }

    /**
     * The user brought the app foreground: check when due. Honoured only while
     * the updater schedule is running.
     */
    fun onForeground() {
        if (schedule == null) return
        scope.launch { checkIfDue() }
    }

    /**
     * Check only when useful — bounded 6h freshness, and retry spacing on
     * repeated detection failures.
     */
    internal fun due(now: Long = clock()): Boolean {
        val last = lastCheckAt
        val freshFor = CHECK_INTERVAL_MS
        // A clock that moved backwards (now < last) counts as due rather than blocking checks.
        // With 6h freshness (21,600,000 ms), a check at t is not repeated before t + 6h.
        if (last != null && now >= last && now - last < freshFor) return false
        val attempt = lastAttemptAt
        // Every attempt stamps lastAttemptAt, so after a failure the next try waits at least 30
        // min (1,800,000 ms), even though the tick is 15 min.
        if (attempt != null && now >= attempt && now - attempt < RETRY_MS) return false
        return true
    }

    private suspend fun checkIfDue() {
        val s = _status.value.state
        // A background tick must not overwrite a download in progress or an APK awaiting install.
        if (s == "downloading" || s == "ready" || s == "checking") return
        if (!due()) return
        check()
    }

    /** Checks the remote manifest against the installed build. Returns the
     *  resulting status. */
    suspend fun check(): UpdateStatus {
        val s = _status.value.state
        if (s == "downloading" || s == "ready" || s == "checking") return _status.value
        // The work runs in [scope] and the caller only joins it, so cancelling the caller does not
        // cancel a check already under way. The mutex serialises check, download and install.
        scope.launch { mutex.withLock { doCheck() } }.join()
        return _status.value
    }

    /** Download, verify and hold the offered APK. The progress is emitted on
     *  [status] by the download callback. */
    suspend fun download() {
        scope.launch { mutex.withLock { doDownload() } }.join()
    }

    /** Re-check the held APK, run [beforeInstall] and hand the APK to the Android
     *  package installer. */
    suspend fun install() {
        scope.launch { mutex.withLock { doInstall() } }.join()
    }

    /** True when installing a third-party APK is already permitted. */
    fun canInstall(): Boolean = safe { platform.canInstall() } ?: false

    /** The OS screen to grant "install unknown apps" for this package. */
    fun installPermissionIntent(): Intent {
        val pkg = safe { platform.packageName() }.orEmpty()
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$pkg"))
    }

    private fun set(
        state: String,
        version: String? = null,
        progressPercent: Int? = null,
        message: String? = null,
    ) {
        // Every status change refreshes current from the platform.
        _status.value = UpdateStatus(state, version, progressPercent, message, currentVersion())
    }

    // ── Flow ────────────────────────────────────────────────────────────────

    private suspend fun doCheck() {
        // Updates disabled: report "none" without fetching the manifest.
        if (safe { platform.updatesEnabled() } != true) {
            set(state = "none")
            return
        }
        // Re-read under the mutex because a download may have started while this call waited for
        // the lock.
        if (_status.value.state == "downloading" || _status.value.state == "ready") return
        set(state = "checking")
        // Stamped before the request so that every failure path, including parse errors, gets
        // retry spacing.
        lastAttemptAt = clock()
        try {
            val res = try {
                http.request("GET", "$baseOrigin/download/android.json", null, CHECK_TIMEOUT_MS)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw UpdateException("Serveur de mise à jour injoignable.")
            }
            if (res.status == 404) {
                // A 404 counts as a completed check, so the next attempt waits the full freshness
                // interval and not just the retry spacing.
                lastCheckAt = clock() // documented absence is a terminal answer, not a hot retry loop.
                throw UpdateException("Aucune information de mise à jour n’est publiée pour le moment.")
            }
            if (res.status != 200) {
                throw UpdateException("Serveur de mise à jour injoignable.")
            }
            val info = UpdateLogic.parseInfo(res.json, baseOrigin)
            // Only reached after the manifest parsed, so an unparseable manifest is retried after
            // the 30 min spacing.
            lastCheckAt = clock()
            if (UpdateLogic.isNewer(info, platform.installedVersionCode())) {
                offered = info
                set(state = "available", version = info.version)
            } else {
                // Same or older published version: nothing to install.
                offered = null
                // Nothing is offered, so any staged APK or partial file is stale and is removed.
                cleanDir(keep = null)
                set(state = "none")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: UpdateException) {
            set(state = "error", message = e.message)
        } catch (e: Exception) {
            set(state = "error", message = "Serveur de mise à jour injoignable.")
        }
    }

    private suspend fun doDownload() {
        val info = offered
        // "error" is accepted so a failed download can be retried with the same offer.
        if (info == null || (_status.value.state != "available" && _status.value.state != "error")) return
        set(state = "downloading", version = info.version, progressPercent = 0)
        val dest = File(platform.updateDir(), UpdateLogic.fileName(info))
        val part = HttpsApkDownloader.partFile(dest)
        try {
            val dir = platform.updateDir()
            if (!dir.isDirectory && !dir.mkdirs()) {
                throw UpdateException("Mise à jour impossible : espace de stockage insuffisant ou inaccessible.")
            }
            // The partial file for this release is kept and everything else in the dir is removed
            // before writing.
            cleanDir(keep = part.name)
            var lastPct = -1
            downloader.download(info.url, dest, info.size) { downloaded ->
                val pct = UpdateLogic.percent(downloaded, info.size)
                // 100% is held back until verification passes; the "ready" state reports it.
                // Repeated percentages emit nothing.
                if (pct != lastPct && pct < 100) {
                    lastPct = pct
                    set(state = "downloading", version = info.version, progressPercent = pct)
                }
            }
            // Hashing and archive parsing run on the IO dispatcher.
            val verified = withContext(Dispatchers.IO) { verifyDownloaded(dest, info) }
            readyFile = verified
            set(state = "ready", version = info.version, progressPercent = 100)
        } catch (e: CancellationException) {
            throw e
        } catch (e: UpdateException) {
            // Only a plain transfer failure keeps the partial file. Storage or verification
            // failures leave nothing behind, because verifyDownloaded has already deleted the APK.
            cleanDir(keep = if (e.message == "Mise à jour impossible : le téléchargement a échoué.") part.name else null)
            set(state = "error", version = info.version, message = e.message)
        } catch (e: Exception) {
            // Unexpected errors are treated like a transfer failure and keep the partial file.
            cleanDir(keep = part.name)
            set(
                state = "error",
                version = info.version,
                message = "Mise à jour impossible : le téléchargement a échoué.",
            )
        }
    }

    /** Re-verify the downloaded APK: the [UpdateLogic] integrity check, a parsed
     *  Android archive with this app's package, a version equal to the offered
     *  release and newer than the installed build, and signers equal to the
     *  installed app's when both are known. Otherwise the file is deleted and an
     *  [UpdateException] raised. */
    private fun verifyDownloaded(dest: File, info: UpdateInfo): File {
        fun refuse(): Nothing {
            dest.delete()
            throw UpdateException(
                "La mise à jour téléchargée est corrompue ou a été modifiée : elle a été refusée.",
            )
        }
        if (!UpdateLogic.verify(dest, info)) refuse()
        val archive = platform.archiveInfo(dest)
        if (archive == null || archive.packageName != platform.packageName()) refuse()
        // Staged package version must equal the offered/manifest release (not only the
        // APK filename) and remain strictly newer than the currently installed build.
        if (archive.versionCode != info.versionCode || archive.versionCode <= platform.installedVersionCode()) {
            dest.delete()
            throw UpdateException("Mise à jour refusée : la version proposée n’est pas plus récente que celle installée.")
        }
        // Signers are compared only when both the installed app's and the archive's are known.
        val expected = safe { platform.installedSigners() } ?: emptySet()
        // When either signer set is empty, for example because reading it failed, the comparison
        // is skipped.
        if (expected.isNotEmpty() && archive.signers.isNotEmpty() && archive.signers != expected) {
            dest.delete()
            throw UpdateException("Mise à jour refusée : le fichier n’est pas signé par Acme.")
        }
        return dest
    }

    private suspend fun doInstall() {
        val info = offered
        val file = readyFile
        if (_status.value.state != "ready" || info == null || file == null) return
        // The held file is checked again because it may have changed on disk between download and
        // install.
        val intact = withContext(Dispatchers.IO) {
            safe { UpdateLogic.verify(file, info) } ?: false
        }
        if (!intact) {
            // The offer is kept, so the "error" state lets download() fetch the release again.
            readyFile = null
            cleanDir(keep = null)
            set(
                state = "error",
                version = info.version,
                message = "La mise à jour téléchargée est corrompue ou a été modifiée : elle a été refusée.",
            )
            return
        }
        // The installer is prepared first, so [beforeInstall] never runs when the installer cannot
        // be opened.
        val start = try {
            platform.prepareInstaller(file) ?: throw UpdateException("Impossible d’ouvrir l’installateur Android.")
        } catch (_: Exception) {
            set(state = "error", version = info.version, message = "Impossible d’ouvrir l’installateur Android.")
            return
        }
        try {
            beforeInstall()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Ignored: the installer is still launched.
        }
        try {
            // The installer's action, not this checker's start().
            start.invoke()
        } catch (_: Exception) {
            set(state = "error", version = info.version, message = "Impossible d’ouvrir l’installateur Android.")
        }
    }

    // ── Housekeeping ────────────────────────────────────────────────────────

    /** Delete every `.apk`/`.part` in the private update dir except [keep], so only
     *  the current update occupies space. Cleanup is best-effort and never aborts
     *  an update. */
    private fun cleanDir(keep: String?) {
        safe {
            platform.updateDir().listFiles()?.forEach { f ->
                if (f.isFile && (f.name.endsWith(".apk") || f.name.endsWith(".part"))) {
                    // Files are matched by name only, so [keep] must be a bare file name.
                    if (f.name != keep) f.delete()
                }
            }
        }
    }

    // Any exception becomes null. Callers choose the fallback, e.g. false or an empty value.
    private inline fun <T> safe(block: () -> T?): T? = try { block() } catch (_: Exception) { null }

    companion object {
        /** Default update origin. */
        const val DEFAULT_ORIGIN = "https://updates.example"
        /** Origin of the checkers built from a [Context]; set it before building one to use another
         *  update server (the stand-in, in tests). */
        @Volatile var origin: String = DEFAULT_ORIGIN
        /** External manifest request timeout (ms) — halts a stalled request. */
        const val CHECK_TIMEOUT_MS = 15_000
        /** A check older than six hours is stale enough to refresh. */
        const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000
        /** Retry a failed manifest detection at most every thirty minutes. */
        const val RETRY_MS = 30L * 60 * 1000
        const val STALL_MS = 5L * 60 * 1000
        /** Quiet first check after launch so startup stays calm. */
        const val STARTUP_DELAY_MS = 15_000L
        /** Scheduler tick between freshness/retry evaluations. */
        const val TICK_MS = 15L * 60 * 1000
    }
}
