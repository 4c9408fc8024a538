/*
 * Tracks which activity is on top through Application lifecycle callbacks and uses that to tell
 * whether an ad page covers the host, whether it is blank or closable, and to finish stuck ad
 * pages. Activities count as ad pages by class name, checked against fixed sets and package
 * prefixes. Escape controllers are attached to escapable ad activities when they start or resume,
 * and to ad dialog windows found shortly after a host window loses focus. Callers publish session
 * ids and a reward watch, which feed the choice of escape kind. A force close finishes the top ad
 * page, then rechecks every second on the main looper until a Done step reports an outcome armed
 * beforehand.
 */
package com.yy.myuko.shared.presentation.ad

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup

import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.shellapi.AppHostActivity
import com.yy.myuko.core.system.lifecycle.ForegroundHostActivity

import java.lang.ref.WeakReference
import java.util.HashSet
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * One instance registers its lifecycle callbacks in init, and nothing here unregisters them, so
 * the monitor lives as long as the Application that holds those callbacks.
 */
class AndroidAdOverlayMonitor(context: Context) : StuckAdOverlayGuard, AdHostOrientationLock {
    /**
     * Only the application context is kept, so the constructor argument is never retained. It is
     * also the context used to start the launch intent when no host activity is alive.
     */
    private val appContext: Context = context.applicationContext

    /**
     * The most recently resumed activity. It is cleared only when that same activity pauses or is
     * destroyed. Null therefore means nothing is resumed, including the short gap between one
     * activity's pause and the next one's resume.
     */
    @Volatile private var topActivityRef: WeakReference<Activity>? = null
    /**
     * Ad activities seen since this monitor was registered. An ad page created earlier is missing
     * here and can only be reached through topActivityRef.
     */
    private val liveAdActivities = WeakHashMap<Activity, Unit>()
    /**
     * A one-shot callback. Arming it again before a force close replaces the old one without
     * calling it. Each armed callback is taken by at most one finishStuckFullscreenAd.
     */
    private val pendingForceCloseOutcome =
        AtomicReference<((Boolean) -> Unit)?>(null)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Session ids are cleared only by a matching id. A late clear from an earlier session
     * therefore leaves a newer session in place.
     */
    @Volatile private var interstitialSessionId: String? = null
    @Volatile private var splashSessionId: String? = null

    /**
     * Cleared only by the identical handle, compared by reference.
     */
    @Volatile private var rewardWatch: RewardWatchHandle? = null
    // Per-activity escape controllers, keyed weakly so a destroyed activity's entry drops with it.
    private val interstitialEscapes = WeakHashMap<Activity, InterstitialEscapeController>()
    /**
     * Each entry is removed by its own controller's callback, not by this class.
     */
    private val adDialogEscapes = WeakHashMap<Dialog, AdDialogEscapeController>()
    // Host activities whose window focus losses trigger dialog ad scans.
    private val adDialogWatchedHosts = WeakHashMap<Activity, Unit>()

    /**
     * Touched only inside main-thread posts. Each unescaped dialog class is therefore logged once
     * per monitor, without locking.
     */
    private val adDialogOtherClassesLogged = HashSet<String>()

    /**
     * Only the first scan failure is logged. Later failures are dropped silently.
     */
    private var adDialogScanFailureLogged = false

    /**
     * If the application context is not an Application, no callbacks are registered.
     * topActivityRef then stays null, and foregroundState always reports Background.
     */
    init {
        (context.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // Recorded at creation so finishLiveAdActivities can also reach ad pages that
                    // are no longer on top.
                    if (isAdActivity(activity)) liveAdActivities[activity] = Unit
                }

                override fun onActivityStarted(activity: Activity) {
                    // Installing on start as well as resume gives the escape its earliest chance.
                    // Repeat calls return early once a controller exists.
                    installEscapeIfNeeded(activity)
                    keepToBidInterstitialBarsShown(activity)
                }

                override fun onActivityResumed(activity: Activity) {
                    topActivityRef = WeakReference(activity)
                    installEscapeIfNeeded(activity)
                    keepToBidInterstitialBarsShown(activity)
                    // Runs on every resume but installs the focus listener only once per non-ad
                    // host.
                    watchAdDialogs(activity)
                    // Runs after installEscapeIfNeeded, so a controller created in this same
                    // callback also gets onResumed.
                    interstitialEscapes[activity]?.onResumed()
                }

                override fun onActivityPaused(activity: Activity) {
                    // The identity check stops a late pause of an older activity from clearing a
                    // newer top.
                    if (topActivityRef?.get() == activity) topActivityRef = null
                }

                override fun onActivityStopped(activity: Activity) {
                    interstitialEscapes[activity]?.onStopped()
                }

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityDestroyed(activity: Activity) {
                    if (topActivityRef?.get() == activity) topActivityRef = null
                    // The dialog watch entry for this activity is not removed here. Its weak key
                    // lets it drop once the activity is collected.
                    interstitialEscapes.remove(activity)?.onDestroyed()
                    liveAdActivities.remove(activity)
                }
            }
        )
    }

    /**
     * Always true, because foregroundState is backed by the lifecycle tracking above.
     */
    override fun tracksForeground(): Boolean = true

    /**
     * The ad check runs before the host check, so an ad class is always AdOnTop. A resumed
     * activity that is neither an ad page nor an AppHostActivity gives Unknown.
     */
    override fun foregroundState(): AdForegroundState {
        val top = topActivityRef?.get()
        return when {
            top == null -> AdForegroundState.Background
            isAdActivity(top) -> AdForegroundState.AdOnTop
            top is AppHostActivity -> AdForegroundState.HostOnTop
            else -> AdForegroundState.Unknown
        }
    }

    /**
     * Returns Unknown when nothing is on top, when the top is not an ad page, when the decor view
     * cannot be read, or when the scan throws. Only a successful scan of an ad page's decor gives
     * a definite answer.
     */
    override fun probeClosable(): AdCloseProbeResult {
        val top = topActivityRef?.get() ?: return AdCloseProbeResult.Unknown
        if (!isAdActivity(top)) return AdCloseProbeResult.Unknown
        val decor = runCatching { top.window?.decorView }.getOrNull()
            ?: return AdCloseProbeResult.Unknown
        return runCatching { scanCloseEntries(decor).toProbeResult() }
            .getOrDefault(AdCloseProbeResult.Unknown)
    }

    /**
     * True only for a live ad page on top whose content view is missing or holds nothing visible.
     * Any exception while walking the views gives false. One Rect is reused through the recursive
     * walk.
     */
    override fun blankAdPageOnTop(): Boolean {
        val top = topActivityRef?.get() ?: return false
        if (top.isFinishing || top.isDestroyed || !isAdActivity(top)) return false
        return runCatching {
            val content = top.findViewById<View>(android.R.id.content)
            content == null || !hasVisibleAdContent(content, Rect())
        }.getOrDefault(false)
    }

    // Pins the host's orientation while an ad shows; the returned function restores it.
    override fun lock(): () -> Unit {
        // Returns a no-op when there is no foreground host, or when an ad page is already on top
        // and the host is hidden behind it.
        val host = ForegroundHostActivity.current.value as? Activity ?: return {}
        val top = topActivityRef?.get()
        if (top != null && isAdActivity(top)) return {}
        val hostRef = WeakReference(host)
        // Written only on the main thread inside the lock post. If that post bails because the
        // host is gone or finishing, this stays null and the restore does nothing.
        val savedOrientation = AtomicReference<Int?>()
        mainHandler.post {
            val activity = hostRef.get() ?: return@post
            if (activity.isFinishing) return@post
            savedOrientation.set(activity.requestedOrientation)
            // SCREEN_ORIENTATION_LOCKED keeps whatever orientation the host currently has.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
        // Makes the returned restore function idempotent: only the first call posts a restore.
        // Both posts go to the same main handler, so the lock post always runs before the restore
        // post.
        val restored = AtomicBoolean(false)
        return {
            if (restored.compareAndSet(false, true)) {
                mainHandler.post {
                    val activity = hostRef.get() ?: return@post
                    val captured = savedOrientation.get() ?: return@post
                    // The saved orientation is put back only if the host is still LOCKED. An
                    // orientation changed elsewhere in the meantime is left alone.
                    if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
                        activity.requestedOrientation = captured
                    }
                }
            }
        }
    }

    override fun finishStuckFullscreenAd(): Boolean {
        // The pending outcome is taken before any check, so it is consumed even when there is
        // nothing to finish.
        val pending = pendingForceCloseOutcome.getAndSet(null)
        val top = topActivityRef?.get()
        val adTop = top?.takeIf { isAdActivity(it) }
        if (adTop == null) {
            // No ad page on top: still answer a pending outcome, as a failure.
            if (pending != null) mainHandler.post { pending(false) }
            return false
        }
        // Lets the escape controller know the watchdog is closing the page. This is posted because
        // controllers are otherwise touched only from main-thread callbacks.
        mainHandler.post { interstitialEscapes[adTop]?.onWatchdogFinish() }
        val finished =
            runCatching {
                // Called on the caller's thread. Any exception turns the result into false.
                adTop.finish()
                true
            }.getOrDefault(false)
        // The recheck is scheduled even when finish failed. The chain then decides whether more
        // steps are needed.
        scheduleForceCloseRecheck(
            WeakReference(adTop),
            attempt = 0,
            onOutcome = pending
        )
        return finished
    }

    /**
     * Finishes every live ad page, not just the top one. Returns true when at least one finish
     * call succeeded.
     */
    override fun finishBlankAdPage(): Boolean {
        val top = topActivityRef?.get()
        val topName = top?.javaClass?.name
        val finished = finishLiveAdActivities()
        forceCloseLogger.i {
            "show stall no content, finish ad pages, top=" + topName +
                ", target=" + top?.let { stubPluginTarget(it) } +
                ", finished=" + finished
        }
        return finished > 0
    }

    /**
     * Merges the tracked ad pages with the current top, removing duplicates so the top is counted
     * once. It counts the finish calls that did not throw. Example: two tracked ad pages, one
     * already finishing, with the host on top, gives 1.
     */
    private fun finishLiveAdActivities(): Int =
        (liveAdActivities.keys.toList() + listOfNotNull(topActivityRef?.get()))
            .distinct()
            .count { activity ->
                // Only ad pages are finished, never the host.
                if (activity.isFinishing || activity.isDestroyed || !isAdActivity(activity)) {
                    return@count false
                }
                // The controller is told before finish, so it can react to a watchdog close rather
                // than a normal one.
                interstitialEscapes[activity]?.onWatchdogFinish()
                runCatching {
                    activity.finish()
                }.isSuccess
            }

    /**
     * Always returns true. Any earlier unconsumed outcome is replaced.
     */
    override fun armForceCloseOutcome(onOutcome: (Boolean) -> Unit): Boolean {
        pendingForceCloseOutcome.set(onOutcome)
        return true
    }

    /**
     * The session may go live after its ad page already resumed, so the top activity is re-checked
     * here on the main thread.
     */
    override fun publishInterstitialSession(correlationId: String) {
        interstitialSessionId = correlationId
        interstitialEscapeLogger.i { "interstitial session on screen, correlationId=$correlationId" }
        // Re-check the top activity now that the session is live.
        mainHandler.post { topActivityRef?.get()?.let(::installEscapeIfNeeded) }
    }

    /**
     * Example: publish "a", publish "b", then clear "a" leaves "b" in place.
     */
    override fun clearInterstitialSession(correlationId: String) {
        interstitialSessionId
            .takeIf { it == correlationId }
            ?.let {
                interstitialSessionId = null
                interstitialEscapeLogger.i { "interstitial session cleared, correlationId=$correlationId" }
            }
    }

    /**
     * Same re-check as for interstitials, because a live splash session changes which kind an ad
     * page gets.
     */
    override fun publishSplashSession(correlationId: String) {
        splashSessionId = correlationId
        interstitialEscapeLogger.i { "splash session on screen, correlationId=$correlationId" }
        mainHandler.post { topActivityRef?.get()?.let(::installEscapeIfNeeded) }
    }

    override fun clearSplashSession(correlationId: String) {
        splashSessionId.takeIf { it == correlationId }?.let {
            splashSessionId = null
            interstitialEscapeLogger.i { "splash session cleared, correlationId=$correlationId" }
        }
    }

    /**
     * A later publish replaces the earlier handle. Controllers read it lazily through their
     * provider, so they see whichever handle is current.
     */
    override fun publishRewardWatch(watch: RewardWatchHandle) {
        rewardWatch = watch
    }

    override fun clearRewardWatch(watch: RewardWatchHandle) {
        rewardWatch.takeIf { it === watch }?.let { rewardWatch = null }
    }

    /**
     * At most one controller per activity. Finishing activities are skipped.
     */
    private fun installEscapeIfNeeded(activity: Activity) {
        if (activity.isFinishing || activity in interstitialEscapes) return
        val className = activity.javaClass.name
        // Debug mock fullscreen pages carry their page kind in an intent extra.
        val mockKind =
            if (isMockFullscreenAdPage(false, className)) {
                mockFullscreenAdPageKind(
                    runCatching { activity.intent?.getStringExtra("myuko_mock_fs_type") }.getOrNull()
                )
            } else {
                null
            }
        // When adEscapePageKindOf returns null, no escape is installed. A mock kind read from the
        // intent extra takes precedence over the class name checks.
        val kind = mockKind ?: adEscapePageKindOf(
            className in INTERSTITIAL_ACTIVITY_CLASS_NAMES ||
                isToBidStubAdPage(className) { stubPluginTarget(activity) },
            className in REWARD_PAGE_ACTIVITY_CLASS_NAMES,
            isAdActivity(activity),
            splashSessionId != null,
            interstitialSessionId != null &&
                className in SHARED_FULLSCREEN_ACTIVITY_CLASS_NAMES
        ) ?: return
        // Logs stub pages with their plugin target to help trace which kind they were given.
        if (className.startsWith("com.windmill.sdk.host.stub.StubActivity")) {
            interstitialEscapeLogger.i {
                "tobid stub page, activity=${activity.javaClass.simpleName}" +
                    ", target=${stubPluginTarget(activity)}, kind=$kind"
            }
        }
        // Splash pages get no reward watch.
        val watchProvider: () -> RewardWatchHandle? =
            if (kind == AdEscapePageKind.Splash) {
                { null }
            } else {
                { rewardWatch }
            }
        // The controller is stored before install(), so any call made during install that reaches
        // here again returns early.
        val controller = InterstitialEscapeController(activity, kind, watchProvider)
        interstitialEscapes[activity] = controller
        controller.install()
    }

    /**
     * Skipped while a splash session is live, and for any activity that is not a ToBid stub
     * interstitial.
     */
    private fun keepToBidInterstitialBarsShown(activity: Activity) {
        if (activity.isFinishing || splashSessionId != null) return
        val className = activity.javaClass.name
        if (!isToBidStubInterstitial(className) { stubPluginTarget(activity) }) return

        ToBidInterstitialSystemBars.keepShown(activity)
    }

    // Plugin target carried in a stub activity's intent, or null if unreadable.
    private fun stubPluginTarget(activity: Activity): String? =
        runCatching { activity.intent?.getStringExtra("target") }.getOrNull()

    // --- Dialog-shaped ad surfaces ------------------------------------------------------------
    // These are dialog windows, not Activities. A non-ad host activity's window losing focus
    // schedules a scan of the dialog windows, and an escape is installed on each escapable one.

    private fun watchAdDialogs(activity: Activity) {
        // Only non-ad hosts are watched, and each host only once.
        if (isAdActivity(activity)) return
        if (activity in adDialogWatchedHosts) return
        val decor = activity.window?.decorView ?: return
        // Marked as watched before the listener is added, so a failed install is logged and not
        // retried for that activity.
        adDialogWatchedHosts[activity] = Unit
        // The listener captures only this label and not the activity, so it holds no extra
        // reference to the host.
        val hostLabel = activity.javaClass.simpleName
        runCatching {
            decor.viewTreeObserver.addOnWindowFocusChangeListener { hasFocus ->
                if (!hasFocus) scheduleAdDialogScan(hostLabel)
            }
        }.onFailure { error ->
            interstitialEscapeLogger.w { "dialog interstitial focus watch install failed, host=$hostLabel, error=$error" }
        }
    }

    /**
     * Each focus loss posts two scans, at 300 and 1200 ms. Repeated focus losses add more scans,
     * and dialogs that already have a controller are skipped.
     */
    private fun scheduleAdDialogScan(hostLabel: String) {
        AD_DIALOG_SCAN_DELAYS_MS.forEach { delay ->
            mainHandler.postDelayed({ installAdDialogEscapes(hostLabel) }, delay)
        }
    }

    /**
     * Runs on the main thread from the delayed posts, which keeps the shared map and the HashSet
     * single-threaded.
     */
    private fun installAdDialogEscapes(hostLabel: String) {
        runCatching { scanAdDialogWindows(::isAdSdkClassName) }
            .onSuccess { result ->
                result.otherAdDialogClasses.forEach { className ->
                    if (adDialogOtherClassesLogged.add(className)) {
                        interstitialEscapeLogger.i { "dialog ad window seen, not escaped, dialog=$className, host=$hostLabel" }
                    }
                }
                result.escapable.forEach { (dialog, window) ->
                    if (dialog in adDialogEscapes) return@forEach
                    // The removal callback compares the controller by identity, so a stale
                    // controller cannot evict a newer one for the same dialog.
                    val controller =
                        AdDialogEscapeController(dialog, window, hostLabel) {
                            // Only evict the entry if it still belongs to this controller.
                            if (adDialogEscapes[dialog] === it) adDialogEscapes.remove(dialog)
                        }
                    // Stored before install(), in the same order as for activity controllers.
                    adDialogEscapes[dialog] = controller
                    controller.install()
                }
            }
            .onFailure { error ->
                if (!adDialogScanFailureLogged) {
                    adDialogScanFailureLogged = true
                    interstitialEscapeLogger.w { "dialog interstitial scan failed, host=$hostLabel, error=$error" }
                }
            }
    }

    // Rechecks one second after a force close: sweeps remaining ad pages or relaunches the host
    // home and checks again, until the step is Done and the outcome is reported.
    private fun scheduleForceCloseRecheck(
        reference: WeakReference<Activity>,
        attempt: Int,
        onOutcome: ((Boolean) -> Unit)?
    ) {
        // Each attempt runs one second after the previous one, always on the main thread.
        mainHandler.postDelayed({
            val hostState = foregroundState()
            val activity = reference.get()
            // Refers to the page originally targeted by the force close, not to whatever is on top
            // now.
            val adStill = activity != null && !activity.isFinishing && !activity.isDestroyed
            // The step depends only on the attempt number and the current foreground state. The
            // chain continues until this returns Done.
            when (decideForceCloseRecheck(attempt, hostState)) {
                ForceCloseRecheckStep.FinishAdPages -> {
                    val swept = finishLiveAdActivities()
                    forceCloseLogger.i {
                        forceCloseRecheckLogLine(
                            attempt,
                            hostState,
                            adStill,
                            ForceCloseRecheckStep.FinishAdPages,
                            "swept=$swept"
                        )
                    }
                    // Schedules the next attempt with the same outcome callback.
                    scheduleForceCloseRecheck(reference, attempt + 1, onOutcome)
                }
                ForceCloseRecheckStep.LaunchHome -> {
                    val launched = launchHomeClearingTop()
                    forceCloseLogger.i {
                        forceCloseRecheckLogLine(
                            attempt,
                            hostState,
                            adStill,
                            ForceCloseRecheckStep.LaunchHome,
                            "launched=$launched"
                        )
                    }
                    scheduleForceCloseRecheck(reference, attempt + 1, onOutcome)
                }
                ForceCloseRecheckStep.Done -> {
                    val success = isForceCloseFinished(hostState, adStill)
                    forceCloseLogger.i {
                        forceCloseRecheckLogLine(
                            attempt,
                            hostState,
                            adStill,
                            ForceCloseRecheckStep.Done,
                            "finished=$success"
                        )
                    }
                    // A null outcome means nothing was armed, so the result is only logged.
                    onOutcome?.invoke(success)
                }
            }
        }, 1000L)
    }

    // Brings the foreground host back with CLEAR_TOP, or else starts the package's launch intent.
    private fun launchHomeClearingTop(): Boolean = runCatching {
        // Prefers the live foreground host over the package launch intent.
        val top = ForegroundHostActivity.current.value as? Activity
        if (top != null && !top.isFinishing && !top.isDestroyed) {
            // Starting the host's own class with CLEAR_TOP and SINGLE_TOP pops the activities
            // above the existing instance in its task instead of creating a new one.
            top.startActivity(
                Intent(top, top.javaClass)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
            true
        } else {
            // NEW_TASK is required because this start comes from the application context, not from
            // an activity. A missing launch intent, or any exception, returns false.
            val launchIntent =
                appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            if (launchIntent == null) {
                false
            } else {
                appContext.startActivity(
                    launchIntent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                )
                true
            }
        }
    }.getOrDefault(false)

    /**
     * The order matters. Mock pages count first, and landing pages are excluded before the prefix
     * check, because their names also start with an ad SDK prefix.
     */
    private fun isAdActivity(activity: Activity): Boolean {
        val className = activity.javaClass.name
        // Debug mock fullscreen pages count as ad pages.
        if (isMockFullscreenAdPage(false, className)) return true
        // Landing pages opened from an ad are not ad pages.
        if (className in AD_LANDING_ACTIVITY_CLASS_NAMES) return false
        return isAdSdkClassName(className)
    }

    private fun isAdSdkClassName(className: String): Boolean =
        className in AD_ACTIVITY_CLASS_NAMES ||
            AD_ACTIVITY_PREFIXES.any { className.startsWith(it) }

    // Whether the view tree shows anything: a visible background, a custom-drawing group,
    // or a leaf view other than a plain View.
    private fun hasVisibleAdContent(view: View, visibleRect: Rect): Boolean {
        // visibleRect serves as an output buffer that each call overwrites. A view that is hidden,
        // fully transparent, off-screen or zero-sized counts as empty.
        if (!view.isShown || view.alpha <= 0f || !view.getGlobalVisibleRect(visibleRect)) return false
        if (visibleRect.width() <= 0 || visibleRect.height() <= 0) return false
        val background = view.background
        // A ColorDrawable with alpha 0 does not count. Any other drawable counts as visible.
        val visibleBackground =
            background != null &&
                (background !is ColorDrawable || background.alpha != 0)
        if (visibleBackground) return true
        // A leaf counts only if it is a subclass of View. A bare View is treated as an empty
        // spacer.
        if (view !is ViewGroup) return view.javaClass != View::class.java
        val className = view.javaClass.name
        // A group that draws itself and is not a platform or androidx class is assumed to render
        // ad content.
        val likelyCustomDrawer = !view.willNotDraw() &&
            !className.startsWith("android.") && !className.startsWith("androidx.")
        if (likelyCustomDrawer) return true
        // Depth-first walk that stops at the first visible descendant.
        for (index in 0 until view.childCount) {
            if (hasVisibleAdContent(view.getChildAt(index), visibleRect)) return true
        }
        return false
    }

    private companion object {
        val forceCloseLogger = logger("Advertising.StuckWatchdog")

        // Delays after a host focus loss at which dialog windows are scanned.
        val AD_DIALOG_SCAN_DELAYS_MS = longArrayOf(300L, 1200L)

        // Landing pages opened from ads; not treated as ad pages.
        val AD_LANDING_ACTIVITY_CLASS_NAMES = setOf(
            "com.kwad.sdk.api.proxy.app.AdWebViewActivity",
            "com.kwad.sdk.api.proxy.app.WebPageActivity",
            "com.bytedance.sdk.openadsdk.core.activity.base.TTWebPageActivity",
            "com.bytedance.sdk.openadsdk.core.activity.base.TTVideoWebPageActivity",
            "com.bytedance.sdk.openadsdk.core.activity.base.TTVideoScrollWebPageActivity",
            "com.bytedance.sdk.openadsdk.core.activity.base.TTSevenScreenWebPageActivity",
            "com.bytedance.sdk.openadsdk.core.activity.base.TTNativePageActivity"
        )

        // Package prefixes of the ad SDKs' activities.
        val AD_ACTIVITY_PREFIXES = listOf(
            "com.qq.e.",
            "com.windmill.",
            "com.sigmob.",
            "com.kwad.",
            "com.kwai.",
            "com.bytedance.",
            "com.bykv.",
            "com.ss.android.ad.",
            "com.baidu.mobads."
        )

        // Ad activities outside every prefix above.
        val AD_ACTIVITY_CLASS_NAMES = setOf(
            "com.beizi.ad.v2.activity.BeiZiNewRewardVideoActivity",
            "com.beizi.ad.v2.activity.BeiZiNewInterstitialActivity",
            "com.beizi.fusion.asnp.adn.ad.widget.activity.ASNPRewardVideoActivity",
            "com.beizi.fusion.asnp.adn.ad.widget.activity.ASNPAdActivity",
            "com.meishu.sdk.activity.SdkInterstitialActivity",
            "com.meishu.sdk.activity.MeishuRewardVideoPlayerActivity",
            "com.meishu.sdk.activity.MeishuRewardH5Activity"
        )

        // Interstitial and fullscreen video ad pages.
        val INTERSTITIAL_ACTIVITY_CLASS_NAMES = setOf(
            "com.windmill.sdk.widget.InterstitialView_4012001",
            "com.windmill.sdk.widget.InterstitialView_4012002",
            "com.windmill.sdk.widget.InterstitialView_4012003",
            "com.windmill.sdk.widget.InterstitialView_4102001",
            "com.kwad.sdk.api.proxy.app.FeedDownloadActivity",
            "com.kwad.sdk.api.proxy.app.KsFullScreenVideoActivity",
            "com.kwad.sdk.api.proxy.app.KsFullScreenLandScapeVideoActivity",
            "com.bytedance.sdk.openadsdk.core.component.reward.activity.TTFullScreenVideoActivity",
            "com.bytedance.sdk.openadsdk.core.component.reward.activity.TTFullScreenVideoLandscapeActivity",
            "com.beizi.ad.v2.activity.BeiZiNewInterstitialActivity",
            "com.meishu.sdk.activity.SdkInterstitialActivity"
        )

        // Reward video ad pages.
        val REWARD_PAGE_ACTIVITY_CLASS_NAMES = setOf(
            "com.kwad.sdk.api.proxy.app.KsRewardVideoActivity",
            "com.kwad.sdk.api.proxy.app.KSRewardLandScapeVideoActivity",
            "com.qq.e.ads.RewardvideoPortraitADActivity",
            "com.qq.e.ads.RewardvideoLandscapeADActivity",
            "com.qq.e.ads.PortraitADActivity",
            "com.qq.e.ads.LandscapeADActivity"
        )

        // Fullscreen pages shared between ad formats; treated as interstitials while an
        // interstitial session is live.
        val SHARED_FULLSCREEN_ACTIVITY_CLASS_NAMES = setOf(
            "com.qq.e.ads.RewardvideoPortraitADActivity",
            "com.qq.e.ads.RewardvideoLandscapeADActivity",
            "com.qq.e.ads.PortraitADActivity",
            "com.qq.e.ads.LandscapeADActivity",
            "com.baidu.mobads.sdk.api.MobRewardVideoActivity"
        )
    }
}
