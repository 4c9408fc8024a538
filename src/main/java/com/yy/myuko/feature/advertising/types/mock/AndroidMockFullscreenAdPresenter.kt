/*
 * Launches a mock ad as a separate Activity and passes it the spec and listener through a registry
 * token in the intent. All of the work runs in a block posted to the main looper. The returned
 * handle gets its dismiss action only after the launch succeeds, and that action asks the registry
 * to end the impression. A failed launch ends the entry through the registry, which then reports
 * the show failure.
 */
package com.yy.myuko.feature.advertising.types.mock

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.yy.myuko.feature.advertising.adFullscreenMockLine

/** Presents mock ads by launching a logged [MockFullscreenAdActivity] from the current Activity. */
class AndroidMockFullscreenAdPresenter(private val activityProvider: () -> Activity?) : MockAdPresenter {
    override fun present(spec: MockAdSpec, listener: MockAdListener): MockAdHandle {
        val main = Handler(Looper.getMainLooper())
        val visibleHandle = mainThreadDismissHandle(main)
        // If the handle is dismissed before this posted block runs, the block skips and no
        // listener callback fires.
        main.post {
            if (visibleHandle.dismissed) return@post
            val activity = activityProvider()
            // A missing or finishing Activity reports "no_activity" before anything is registered,
            // so no registry entry is left behind.
            if (activity == null || activity.isFinishing) {
                fullscreenMockLogger.w {
                    adFullscreenMockLine(spec.placementId, spec.type.label, "launch_failed", "reason=no_activity")
                }
                listener.onShowFailed("no_activity")
                return@post
            }
            // Registering before startActivity lets the new Activity find its spec by token in
            // onCreate.
            val token = MockFullscreenAdRegistry.register(spec, listener)
            val intent = Intent(activity, MockFullscreenAdActivity::class.java)
                .putExtra("myuko_mock_fs_token", token)
                .putExtra("myuko_mock_fs_slot", spec.placementId)
                .putExtra("myuko_mock_fs_type", spec.type.label)
            // runCatching turns an exception from startActivity into a registry failure, so it
            // does not escape the posted block.
            runCatching { activity.startActivity(intent) }
                .onSuccess {
                    fullscreenMockLogger.w {
                        adFullscreenMockLine(spec.placementId, spec.type.label, "launch", "token=$token")
                    }
                    // A dismiss after launch goes to the registry, which finishes the attached
                    // Activity or closes the entry directly.
                    visibleHandle.bind { MockFullscreenAdRegistry.dismiss(token) }
                }
                .onFailure { error ->
                    fullscreenMockLogger.w {
                        adFullscreenMockLine(
                            spec.placementId,
                            spec.type.label,
                            "launch_failed",
                            "reason=${error.javaClass.simpleName}"
                        )
                    }
                    // failed removes the entry and calls onShowFailed only if the entry was not
                    // already ended.
                    MockFullscreenAdRegistry.failed(token, "mock_fullscreen_launch_failed")
                }
        }
        return visibleHandle
    }
}
