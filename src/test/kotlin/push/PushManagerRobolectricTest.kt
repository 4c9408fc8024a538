/*
 * Exercises PushManager's channel registration and launch-intent handling with a fake channel and
 * an in-memory component switch that both append to one log, so each test checks the order of
 * calls. PushManager holds its channels, component switch and token as shared state across tests,
 * so restore puts back the Huawei channel and the package-manager switch after each one.
 */
package push

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.yy.myuko.shared.domain.push.PushClickLink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushManagerRobolectricTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val log = mutableListOf<String>()

    /**
     * Always has a key, reports the given support, and hands back token t0 inside register, so the
     * token can be checked right after apply.
     */
    private inner class Channel(override val vendor: PushVendor, private val supported: Boolean) : PushChannel {
        override val components = listOf("push.Service")
        override fun hasKey(context: Context) = true
        override fun isSupported(context: Context) = supported
        override fun register(context: Context, sink: PushListener) {
            log += "register"
            sink.onToken(vendor, "t0")
        }
        override fun unregister(context: Context) { log += "unregister" }
    }

    /**
     * Tracks enabled class names in a set, so isEnabled answers from what enable and reset left.
     */
    private val switch = object : ComponentSwitch {
        val enabled = mutableSetOf<String>()
        override fun enable(context: Context, className: String) { enabled += className; log += "enable" }
        override fun isEnabled(context: Context, className: String) = className in enabled
        override fun reset(context: Context, className: String) { enabled -= className; log += "reset" }
    }

    @After
    fun restore() {
        PushManager.channels = listOf(HuaweiPushChannel)
        PushManager.componentSwitch = PackageManagerComponentSwitch
        // The link would otherwise open its page in the next app started in this JVM.
        PushClickLink.pending.value?.let(PushClickLink::take)
    }

    @Test
    fun allowedChannelRegistersAndAChannelSwitchedOffUnregistersAndResets() {
        PushManager.componentSwitch = switch
        PushManager.channels = listOf(Channel(PushVendor.HUAWEI, supported = true))
        // Push is on, Huawei is allowed and the channel is supported, so the component is enabled
        // before the channel registers.
        PushManager.apply(context, PushConfig(enabled = true, vendors = setOf(PushVendor.HUAWEI)))
        assertEquals(listOf("enable", "register"), log)
        assertEquals(PushVendor.HUAWEI to "t0", PushManager.token)

        log.clear()
        // Switching off unregisters the channel before resetting its component.
        PushManager.apply(context, PushConfig.Disabled)
        assertEquals(listOf("unregister", "reset"), log)
        // An unsupported device never registers, and there is nothing to unregister.
        log.clear()
        PushManager.channels = listOf(Channel(PushVendor.HUAWEI, supported = false))
        PushManager.apply(context, PushConfig(enabled = true, vendors = setOf(PushVendor.HUAWEI)))
        assertEquals(listOf("reset"), log)
    }

    @Test
    fun launchIntentHandsItsLinkToPushClickLinkAndIgnoresOtherIntents() {
        PushManager.handleLaunchIntent(Intent(Intent.ACTION_MAIN))
        assertEquals(null, PushClickLink.pending.value)
        // Only an intent carrying EXTRA_LINK sets the pending link, to the extra's string as
        // given.
        PushManager.handleLaunchIntent(Intent().putExtra(PushManager.EXTRA_LINK, "myuko://detail/42"))
        assertEquals("myuko://detail/42", PushClickLink.pending.value)
    }
}
