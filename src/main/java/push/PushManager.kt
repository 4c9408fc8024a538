/*
 * Turns each vendor's push channel on or off and passes the links carried by push-launched intents
 * to PushClickLink. apply sets the channel's manifest components and registers it for a token, or
 * unregisters it and resets its components. Components change only when apply runs. Tokens come
 * back through a listener that records the latest one and logs only its length.
 */
package push

import android.content.Context
import android.content.Intent
import android.util.Log
import com.yy.myuko.shared.domain.push.PushClickLink

/**
 * 推送入口：按 [PushConfig] 开关各厂商通道（组件开关 + 注册令牌），并把推送点击带来的链接交给
 * [PushClickLink]。
 */
object PushManager {
    /** 推送点击打开应用时，intent 里携带链接的 extra。 */
    const val EXTRA_LINK = "push_link"

    internal var channels: List<PushChannel> = listOf(HuaweiPushChannel)
    internal var componentSwitch: ComponentSwitch = PackageManagerComponentSwitch

    @Volatile
    private var patchVersionProvider: ((Context) -> String)? = null

    /** 最近一次拿到的令牌。 */
    @Volatile
    var token: Pair<PushVendor, String>? = null
        private set

    fun setPatchVersionProvider(provider: (Context) -> String) {
        patchVersionProvider = provider
    }

    /** 取出推送点击携带的链接（没有则无效果）。 */
    fun handleLaunchIntent(intent: Intent?) {
        // A null intent, a missing or blank extra, or a failing read returns without offering a
        // link.
        val link = runCatching { intent?.getStringExtra(EXTRA_LINK) }.getOrNull()?.takeIf { it.isNotBlank() } ?: return
        PushClickLink.offer(link)
    }

    /** 允许且可用的通道：打开组件并注册；其余通道：注销并把组件还原为 manifest 状态。 */
    fun apply(context: Context, config: PushConfig) {
        for (channel in channels) {
            // A channel is used only when the config allows its vendor, a key is configured and
            // the device supports it; if any of these is false, the channel is reverted.
            val use = config.allows(channel.vendor) && channel.hasKey(context) && channel.isSupported(context)
            if (use) {
                channel.components.forEach { componentSwitch.enable(context, it) }
                channel.register(context, listener(context))
            } else {
                // Unregisters only while some component is still enabled, which means the channel
                // may have been in use. Then it puts every component back to its manifest state.
                if (channel.components.any { componentSwitch.isEnabled(context, it) }) channel.unregister(context)
                channel.components.forEach { componentSwitch.reset(context, it) }
            }
        }
    }

    private fun listener(context: Context) = object : PushListener {
        override fun onToken(vendor: PushVendor, token: String) {
            this@PushManager.token = vendor to token
            // If the provider throws, the log shows a null patch and the callback still completes.
            val patch = runCatching { patchVersionProvider?.invoke(context) }.getOrNull()
            // Logs the token's length, not the token itself.
            Log.i("PushManager", "token vendor=${vendor.key} len=${token.length} patch=$patch")
        }

        override fun onRegisterFailed(vendor: PushVendor, code: Int, message: String?) {
            Log.w("PushManager", "register failed vendor=${vendor.key} code=$code message=$message")
        }
    }
}
