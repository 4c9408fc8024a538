/*
 * Composes the logged-out WelfareContent in a Robolectric ComponentActivity, renders a few frames,
 * taps the text 福利中心 and checks that onWelfareHub ran exactly once.
 */
package com.yy.myuko.shared.presentation.screen.welfare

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
class WelfareHubEntryRobolectricTest {
    @Test
    fun theWelfarePageOpensTheHub() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var opened = 0
        activity.setContent {
            MyukoTheme { WelfareContent(WelfareState(isLoggedIn = false, isLoading = false), onAction = {}, onSignIn = {}, onWelfareHub = { opened++ }) }
        }
        val host = ComposeHostView.of(activity)!!
        // Three passes of idling the main looper and then rendering at 0, 16_000_000 and
        // 32_000_000 let composition and layout finish before the entry text is looked up.
        repeat(3) { idle(); host.renderPng(it * 16_000_000L) }
        val entry = host.findText("福利中心")!!
        host.tap(entry.x, entry.y)
        idle()
        assertEquals(1, opened)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
