/*
 * Renders `AuthScaffold` under Robolectric and changes its state after the first frames. This
 * checks that a remembered account loaded late still fills the account field.
 */
package com.yy.myuko.shared.presentation.screen.auth

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.ComposeHostView
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthLoginFillRobolectricTest {
    @Test
    fun aRememberedAccountLoadedAfterTheFirstFrameFillsTheUntouchedField() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Held in Compose state, so changing it recomposes the scaffold.
        val state = mutableStateOf(AuthUiState())
        activity.setContent {
            MyukoTheme {
                // The other slots are empty; only the state drives what is drawn.
                AuthScaffold(backgroundBox = {}, icon = {}, loginSection = {}, registerSection = {}, state = state.value)
            }
        }
        val host = ComposeHostView.of(activity)!!
        // Three frames at 0, 16 and 32 ms (in ns), with the main looper drained before each.
        repeat(3) { idle(); host.renderPng(it * 16_000_000L) }
        // The remembered account arrives only after the first frames have been drawn.
        state.value = state.value.copy(rememberedAccount = "a1@gmail.com", rememberedCredentialLoaded = true)
        // Three more frames, at 48, 64 and 80 ms.
        repeat(3) { idle(); host.renderPng((it + 3) * 16_000_000L) }
        assertNotNull(host.findText("a1@gmail.com"))
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
