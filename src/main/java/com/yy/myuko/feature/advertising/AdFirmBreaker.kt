/*
 * Forwards ad source start, success and failure events from WindMill AdInfo callbacks to a breaker
 * core, which attach builds once on a background thread. Until that build finishes, core is null
 * and every forwarding call does nothing. Each call into the core is wrapped in runCatching, so a
 * core exception never reaches the ad SDK callback. Reports from the core pass through emit, which
 * first lets the 32-bit network filter react to open and close actions. It then delivers them to
 * AdFirmBreakerHook.sink, buffering up to 32 while no sink is set.
 */
package com.yy.myuko.feature.advertising

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.windmill.sdk.WindMillAd
import com.windmill.sdk.models.AdInfo
import com.yy.myuko.core.platform.logger

object AdFirmBreaker {

    private val log = logger("Advertising.FirmBreaker")

    /**
     * Null until the background build succeeds; a failed build leaves it null, so a later attach
     * call can retry.
     */
    @Volatile private var core: AdFirmBreakerCore? = null

    /**
     * Prevents a second init thread while one is running; cleared when the thread finishes or
     * fails to start.
     */
    @Volatile private var attaching = false

    @Volatile private var onlineProbe: (() -> Boolean)? = null

    fun attach(context: Context) {
        // Unlocked fast path; the check is repeated inside the lock so two racing callers cannot
        // both start a thread.
        if (core != null || attaching) return
        synchronized(this) {
            if (core != null || attaching) return
            attaching = true
        }
        val app = context.applicationContext ?: context
        runCatching {
            // The build reads SharedPreferences, PackageManager and the SDK off the caller's
            // thread, as a daemon that won't keep the process alive.
            Thread({
                val built = runCatching { build(app) }
                    .onFailure { log.w { "ad_firm_breaker attach failed: ${it.message}" } }
                    .getOrNull()
                synchronized(this) {
                    // A failed build leaves null here, but attaching is still cleared.
                    if (core == null) core = built
                    attaching = false
                }
            }, "ad-firm-breaker-init").apply { isDaemon = true }.start()
        }.onFailure {
            // Without resetting the flag after a failed thread start, attach could never be
            // retried.
            synchronized(this) { attaching = false }
            log.w { "ad_firm_breaker attach thread failed: ${it.message}" }
        }
    }

    private fun build(app: Context): AdFirmBreakerCore {
        val store = PrefsStore(app.getSharedPreferences("myuko_ad_firm_breaker", Context.MODE_PRIVATE))
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val handler = Handler(Looper.getMainLooper())
        val online: () -> Boolean = { !debugOffline() && validated(cm) }
        // Published before the core exists, so isOnline works once build reaches this point, even
        // if construction later fails.
        onlineProbe = online
        val env = FirmBreakerEnv(
            appVc = versionCode(app),
            tobidVer = runCatching { WindMillAd.sharedAds().sdkVersion }.getOrNull() ?: "",
            sdkInt = Build.VERSION.SDK_INT,
            brand = Build.BRAND ?: "",
            model = Build.MODEL ?: "",
            abi = if (AdAbiGate.is64BitProcess()) "64" else "32",
        )
        val postDelay: (Long, () -> Unit) -> Unit = { delay, block -> handler.postDelayed({ block() }, delay) }
        return AdFirmBreakerCore(
            env = env,
            store = store,
            probe = BuildTwo,
            sampler = BuildThree,
            onlineProbe = online,
            postDelay = postDelay,
            report = ::emit,
            log = { line -> log.i { line } },
            hardExcluded = Abi32NetworkFilter::isHardExcluded,
        )
    }

    private fun validated(cm: ConnectivityManager?): Boolean {
        // A missing ConnectivityManager, or any exception, counts as online; only a missing or
        // unvalidated active network gives false.
        if (cm == null) return true
        return runCatching {
            val net = cm.activeNetwork ?: return@runCatching false
            cm.getNetworkCapabilities(net)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
        }.getOrElse { true }
    }

    /**
     * False before build has run or if the probe throws.
     */
    fun isOnline(): Boolean = onlineProbe?.let { runCatching { it() }.getOrDefault(false) } ?: false

    fun discard(loadIds: Collection<String>) {
        if (loadIds.isEmpty()) return
        core?.let { runCatching { it.discard(loadIds) } }
    }

    fun noteLoad(entry: String, placementId: String) {
        core?.let { runCatching { it.noteLoad(entry, placementId) } }
    }

    fun onSourceStart(adInfo: AdInfo) {
        noteStrategy(adInfo)
        core?.let {
            runCatching {
                it.onSourceStart(adInfo.getNetworkId(), adInfo.getNetworkName(), adInfo.getLoadId(), adInfo.getPlacementId())
            }
        }
    }

    fun onSourceSuccess(adInfo: AdInfo) {
        noteStrategy(adInfo)
        core?.let { runCatching { it.onSourceSuccess(adInfo.getNetworkId(), adInfo.getLoadId()) } }
    }

    fun onSourceFailed(adInfo: AdInfo, code: Int, message: String?, detail: String?) {
        noteStrategy(adInfo)
        core?.let {
            runCatching {
                it.onSourceFailed(adInfo.getNetworkId(), adInfo.getNetworkName(), adInfo.getLoadId(),
                    adInfo.getPlacementId(), code, message, detail)
            }
        }
    }

    fun onAggregateFailed(loadIds: Collection<String>) {
        if (loadIds.isEmpty()) return
        core?.let { runCatching { it.onAggregateFailed(loadIds) } }
    }

    /**
     * Last logged load id per placement, used only in debug-fail mode; cleared wholesale once it
     * exceeds 64 entries.
     */
    private val fpLoggedLoad = HashMap<String, String>()

    private fun noteStrategy(info: AdInfo) {
        val c = core ?: return
        runCatching {
            // Debug-fail mode is on whenever a reader is installed, and its spec then salts the
            // fingerprint; otherwise the salt is null.
            val debugFail = AdFirmBreakerHook.debugFailReader != null
            val salt = if (debugFail) AdFirmFailSpec.strategySalt(AdFirmBreakerHook.debugFail()) else null
            val placementId = info.getPlacementId()
            val loadId = info.getLoadId()
            val fp = AdFirmBreakerCore.strategyFingerprint(info.getGroupId(), info.getRuleId(), salt)
            if (debugFail && !placementId.isNullOrEmpty() && !loadId.isNullOrEmpty()) {
                val changed = synchronized(fpLoggedLoad) {
                    if (fpLoggedLoad.size > 64) fpLoggedLoad.clear()
                    // put returns the previous load id, so a repeated callback with the same
                    // placementId and loadId logs nothing.
                    fpLoggedLoad.put(placementId, loadId) != loadId
                }
                if (changed) {
                    log.i { "ad_firm_breaker fp placementId=$placementId loadId=$loadId fp=$fp waterfallId=${info.getAggreWaterfallId()} abFlag=${info.getAbFlag()}" }
                }
            }
            c.noteStrategy(placementId, fp)
        }
    }

    fun openFirmIds(): List<String> = core?.let { runCatching { it.openFirmIds() }.getOrDefault(emptyList()) }
        ?: emptyList()

    fun report(report: AdFirmBreakerReport) {
        runCatching { emit(report) }.onFailure {
            log.w { "ad_firm_breaker report failed action=${report.action}: ${it.message}" }
        }
    }

    /**
     * Reports emitted before a sink exists, capped at 32 by dropping the oldest.
     */
    private val pendingReports = ArrayList<AdFirmBreakerReport>()

    /**
     * Also the core's report callback, so core reports and external report calls share this path.
     */
    private fun emit(report: AdFirmBreakerReport) {
        onFilterChange(report)
        val sink = AdFirmBreakerHook.sink
        if (sink == null) {
            synchronized(pendingReports) {
                if (pendingReports.size >= 32) pendingReports.removeAt(0)
                pendingReports.add(report)
            }
            return
        }
        val drained: List<AdFirmBreakerReport>
        // The buffer is copied and cleared under the lock and delivered outside it, oldest first,
        // then the current report; a throwing sink skips only that report.
        synchronized(pendingReports) {
            drained = pendingReports.toList()
            pendingReports.clear()
        }
        (drained + report).forEach { runCatching { sink.report(it) } }
    }

    internal fun onFilterChange(report: AdFirmBreakerReport) {
        // The affected placement id comes from the report fields and may be null.
        if (report.action != "open" && report.action != "close") return
        runCatching { Abi32NetworkFilter.onBreakerChanged(report.fields["placementId"]) }
            .onFailure { log.w { "ad_firm_filter breaker_change failed: ${it.message}" } }
    }

    private fun versionCode(app: Context): Long = runCatching {
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // longVersionCode exists from API 28; earlier versions widen the int versionCode, and any
        // failure gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(0L)

    // Offline simulation switch; always off.
    private fun debugOffline(): Boolean = false
}
