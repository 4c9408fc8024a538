package com.yy.myuko.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.view.WindowCompat
import com.yy.myuko.R
import com.yy.myuko.core.bundle.BundleRuntime
import com.yy.myuko.core.shellapi.AppHostActivity
import com.yy.myuko.core.system.window.rememberPlatformWindow
import com.yy.myuko.core.ui.foundation.layout.LocalPlatformWindow
import com.yy.myuko.core.ui.foundation.layout.applyDefaultOrientation
import com.yy.myuko.core.ui.foundation.layout.heldPortraitAgeMs
import com.yy.myuko.core.ui.foundation.layout.shouldReapplyDefaultOrientation
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.domain.ad.AdSdkInitDeferral
import com.yy.myuko.shared.domain.pcscan.PcScanExternalLink
import com.yy.myuko.shared.domain.pcscan.model.PcScanCodeParser
import com.yy.myuko.shared.domain.push.PushClickLink
import com.yy.myuko.shared.presentation.app.MyukoApp
import com.yy.myuko.shared.presentation.app.MyukoAppContent
import push.PushManager

/**
 * Host activity with startup marks and push launch handling: sets up the window and hosts
 * the Compose app shell (MyukoApp).
 */
class MainActivityTinker : ComponentActivity(), AppHostActivity {

    private val navigator = MyukoNavigator()
    private val savedStateGate = SavedStateCodeStamp.Gate()

    /**
     * The mark is taken before super so it comes before base-context attachment.
     */
    public override fun attachBaseContext(newBase: Context) {
        StartupMarks.mark("activity_attach")
        super.attachBaseContext(newBase)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-apply the default orientation when the policy says a rotation slipped through.
        if (shouldReapplyDefaultOrientation(
                requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
                isInPictureInPictureMode,
                requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
                newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE,
                heldPortraitAgeMs(),
            )
        ) applyDefaultOrientation()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // App theme, applied before super.onCreate.
        setTheme(R.style.Theme_Myuko_App)
        // Finish a launcher re-entry early, before the startup marks and window setup.
        if (LauncherReentry.shouldFinish(
                isTaskRoot,
                savedInstanceState != null,
                intent,
            )
        ) {
            // super.onCreate is still required on this path because the platform throws if
            // onCreate returns without it. The state goes in unfiltered here.
            super.onCreate(savedInstanceState)
            finish()
            // Zero resources suppress the transition, so the re-entry finishes without a visible
            // animation.
            overridePendingTransition(0, 0)
            return
        }

        // This is taken after the early-finish check, so a finished re-entry records no marks. t0
        // is passed to the end mark.
        val t0 = SystemClock.uptimeMillis()
        ColdBootGapProbe.finish()
        StartupMarks.mark("activity_oncreate_begin")
        // Enable edge-to-edge before super.onCreate and setContent.
        enableEdgeToEdge()
        // Saved state passes through the gate before the framework sees it.
        super.onCreate(savedStateGate.filter(this, savedInstanceState))
        // Register this host with the BundleRuntime outside the compose tree.
        BundleRuntime.onHostActivityCreated()
        // Only a fresh launch hands its intent to push handling; re-deliveries go through onNewIntent.
        if (savedInstanceState == null) {
            handleLaunchIntent(intent)
        }
        // Bind the default orientation.
        applyDefaultOrientation()
        // Let Compose handle the IME (imePadding) instead of relying on the window resizing.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Opt this activity's window out of system forced dark.
        disableSystemForceDark(this)
        setContent {
            CompositionLocalProvider(LocalPlatformWindow provides rememberPlatformWindow(this)) {
            DebugFontScale {
            DebugNight {
            MyukoApp(navigator) { MyukoAppContent() }
            }
            }
            }
        }
        // Window helpers, installed after setContent.
        SplashLaunchCover.install(this)
        BbaFrameWake.install(this)

        HomeWindowBackdropGuard.install(this)
        SplashThemeMemory.install(this)
        // This closes the span that began with t0 at the start of setup.
        StartupMarks.mark("activity_oncreate_end", t0)
        // On the first drawn frame, release the ad SDK init deferral and notify the runtime.
        StartupMarks.markFirstDraw(this) {
            // The ad deferral is released before the runtime is told of the first frame.
            AdSdkInitDeferral.markFirstDraw()
            BundleRuntime.onFirstFrame()
        }
    }

    /**
     * Push handling runs for every new intent delivered to this existing instance, with no
     * saved-state check.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is stored first so later intent reads return this one, not the launch intent.
        setIntent(intent)
        handleLaunchIntent(intent)
    }

    /**
     * A push link extra goes to push handling; a VIEW link goes to the PC scan hand-off when it is a
     * scan code (`polyvision://pc-unlock`, `myuko://qr`), otherwise to the push link routing.
     */
    private fun handleLaunchIntent(intent: Intent) {
        PushManager.handleLaunchIntent(intent)
        val link = intent.dataString?.takeIf { intent.action == Intent.ACTION_VIEW } ?: return
        if (PcScanCodeParser.parse(link) != null) PcScanExternalLink.offer(link) else PushClickLink.offer(link)
    }

    /**
     * This uses the same gate rule as onCreate: a dropped bundle is never handed to the framework.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Skip framework restoration when the gate dropped the saved state.
        if (savedStateGate.dropped) return
        super.onRestoreInstanceState(savedInstanceState)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This runs after super, so the framework's entries are already in outState.
        savedStateGate.onSave(outState)
    }

}
