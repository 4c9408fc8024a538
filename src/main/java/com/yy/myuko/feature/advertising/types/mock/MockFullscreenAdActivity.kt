/*
 * Shows the mock ad surface that the presenter registered, and reports its lifecycle to
 * MockFullscreenAdRegistry. onCreate resolves the intent token to a spec and finishes at once if
 * the token is unknown. Otherwise it attaches a finisher that the registry's dismiss can call. The
 * first onResume marks the entry shown, which fires onShown. onDestroy closes the entry unless a
 * configuration change is under way, and the close reports either onClosed or a not-shown failure.
 * The back key is consumed on both down and up.
 */
package com.yy.myuko.feature.advertising.types.mock

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.widget.FrameLayout
import android.widget.TextView
import com.yy.myuko.feature.advertising.AdFillMockType
import com.yy.myuko.feature.advertising.adFullscreenMockLine

/** Full-screen mock ad surface tracked by [MockFullscreenAdRegistry]; the back key is swallowed. */
class MockFullscreenAdActivity : Activity() {
    /**
     * This is set only after the token resolves to a spec, so for unknown tokens onResume and
     * onDestroy do nothing.
     */
    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val nextToken = intent?.getStringExtra("myuko_mock_fs_token")
        val spec = MockFullscreenAdRegistry.spec(nextToken)
        // This branch covers both a missing extra and a token the registry has already removed
        // through closed or failed.
        if (spec == null || nextToken == null) {
            fullscreenMockLogger.w {
                adFullscreenMockLine(null, null, "launch_failed", "reason=unknown_token token=$nextToken")
            }
            finish()
            return
        }
        token = nextToken
        // The guard stops a late dismiss from calling finish on an Activity that is already
        // finishing or destroyed.
        MockFullscreenAdRegistry.attach(nextToken) { if (!isFinishing && !isDestroyed) finish() }
        val root = FrameLayout(this).apply {
            setBackgroundColor(if (spec.type == AdFillMockType.Splash) 0xFF00695C.toInt() else 0xFF3949AB.toInt())
            addView(TextView(this@MockFullscreenAdActivity).apply {
                text = "调试 mock 广告\n${spec.type.label}\n${spec.placementId}\n\n5 秒内返回键无效，5 秒后左上角出兜底按钮"
                setTextColor(0xFFFFFFFF.toInt()); textSize = 22f; gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(-1, -1))
        }
        setContentView(root)
    }

    override fun onDestroy() {
        super.onDestroy()
        val owned = token
        // A rotation destroys and recreates the Activity with the same intent. Closing here would
        // remove the entry, and the new instance would then find no spec and finish.
        if (!isChangingConfigurations && owned != null) {
            // Read the spec before closed() removes the entry.
            val spec = MockFullscreenAdRegistry.spec(owned)
            // closed returns true only for the call that removes and ends the entry, so
            // "destroyed" is logged at most once.
            if (MockFullscreenAdRegistry.closed(owned)) {
                fullscreenMockLogger.w { adFullscreenMockLine(spec?.placementId, spec?.type?.label, "destroyed") }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val owned = token
        if (owned != null) {
            val spec = MockFullscreenAdRegistry.spec(owned)
            // shown returns true only the first time, so resuming again after a pause does not
            // repeat onShown.
            if (spec != null && MockFullscreenAdRegistry.shown(owned)) {
                fullscreenMockLogger.w { adFullscreenMockLine(spec.placementId, spec.type.label, "shown") }
            }
        }
    }

    /**
     * Returning true for KEYCODE_BACK keeps the Activity open, and other keys get the default
     * handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean =
        if (keyCode == KeyEvent.KEYCODE_BACK) true else super.onKeyUp(keyCode, event)
}
