package com.yy.myuko.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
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
import com.yy.myuko.shared.presentation.app.MyukoApp
import com.yy.myuko.shared.presentation.app.MyukoAppContent

/**
 * Host activity: sets up the window and hosts the Compose app shell (MyukoApp).
 */
class MainActivity : ComponentActivity(), AppHostActivity {

    private val navigator = MyukoNavigator()
    /**
     * One gate per activity instance: filter() in onCreate sets dropped, and
     * onRestoreInstanceState reads it later in the same instance.
     */
    private val savedStateGate = SavedStateCodeStamp.Gate()

    /**
     * Widened to public. It only delegates to the framework.
     */
    public override fun attachBaseContext(newBase: Context) = super.attachBaseContext(newBase)

    /**
     * The five inputs are two requested-orientation flags, picture-in-picture mode, whether the
     * new configuration is landscape, and the held-portrait age in milliseconds.
     */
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
        // Enable edge-to-edge before super.onCreate and setContent.
        enableEdgeToEdge()
        // Saved state passes through the gate before the framework sees it.
        super.onCreate(savedStateGate.filter(this, savedInstanceState))
        // Register this host with the BundleRuntime outside the compose tree.
        BundleRuntime.onHostActivityCreated()
        // Bind the default orientation.
        applyDefaultOrientation()
        // Let Compose handle the IME (imePadding) instead of relying on the window resizing.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Opt this activity's window out of system forced dark.
        disableSystemForceDark(this)
        // LocalPlatformWindow wraps the debug wrappers too, so they receive it as well as
        // MyukoApp.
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
    }

    /**
     * The platform calls this after onStart, so the gate has already filtered the state in
     * onCreate.
     */
    public override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Skip framework restoration when the gate dropped the saved state.
        if (savedStateGate.dropped) return
        super.onRestoreInstanceState(savedInstanceState)
    }

    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This runs after super, so outState already holds the framework's entries when the gate
        // sees it.
        savedStateGate.onSave(outState)
    }

}
