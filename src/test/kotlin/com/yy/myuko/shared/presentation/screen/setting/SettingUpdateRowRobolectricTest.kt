/*
 * Renders SettingScreenContent in a Robolectric activity with update support on, taps the 检查更新 row
 * and checks that onCheckForUpdate runs exactly once.
 */
package com.yy.myuko.shared.presentation.screen.setting

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHostView
import androidx.activity.compose.setContent
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingUpdateRowRobolectricTest {
    @Test
    fun theUpdateRowChecksForAnUpdate() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var checks = 0
        activity.setContent {
            MyukoTheme { SettingScreenContent(onBack = {}, versionName = "1.0.17", appUpdateSupported = true, onCheckForUpdate = { checks++ }) }
        }
        val host = ComposeHostView.of(activity)!!
        // Three idle-and-render rounds so the row is laid out before it is looked up. The frame
        // times are 0, 16,000,000 and 32,000,000.
        repeat(3) { idle(); host.renderPng(it * 16_000_000L) }
        val row = host.findText("检查更新")!!
        host.tap(row.x, row.y)
        // Frame times continue from 3 so they keep increasing after the tap.
        repeat(3) { idle(); host.renderPng((it + 3) * 16_000_000L) }
        assertEquals(1, checks)
    }

    /**
     * Runs every task queued on Robolectric's main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
