/*
 * Supplies the Android battery and network readers: battery comes from the sticky BATTERY_CHANGED
 * broadcast and network type from a source's state flow, both converted to the shared types.
 * rememberBatteryStatus builds a receiver and hands registration to StartedReceiverBinding, which
 * a lifecycle observer drives. ON_START registers the receiver and takes the sticky intent as the
 * initial value, while ON_STOP and ON_DESTROY unregister it. The registered flag makes repeated
 * events harmless, so the extra ON_DESTROY sent from onDispose unregisters only if the receiver is
 * still registered.
 */
package com.yy.myuko.shared.presentation.screen.episode.player.status

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.yy.myuko.shared.presentation.screen.episode.network.AndroidPlayerNetworkType
import com.yy.myuko.shared.presentation.screen.episode.network.androidPlayerNetworkSource

/**
 * Returns null before the first registration or when readings are invalid. Unregistering does not
 * clear the value, so the last snapshot stays while stopped.
 */
@Composable
fun rememberBatteryStatus(context: Context): BatteryStatus? {
    val appContext = context.applicationContext
    // This state is keyed only on appContext, so it survives effect restarts caused by a new
    // lifecycleOwner.
    val battery = remember(appContext) { mutableStateOf<BatteryStatus?>(null) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // A change to either key disposes the old effect first, which unregisters its receiver before
    // the new effect can register.
    DisposableEffect(appContext, lifecycleOwner) {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Each later broadcast replaces the snapshot, and invalid extras reset it to null.
                battery.value = intent.toBatteryStatus()
            }
        }
        // 接收器的注册与解绑由 StartedReceiverBinding 按生命周期事件分发。
        val binding = StartedReceiverBinding(
            // BATTERY_CHANGED 是粘性广播，registerReceiver 直接返回最近一次的 Intent，用作初值。
            onRegister = {
                val sticky = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while
                    // system broadcasts such as BATTERY_CHANGED still arrive.
                    appContext.registerReceiver(
                        receiver,
                        filter,
                        Context.RECEIVER_NOT_EXPORTED,
                    )
                } else {
                    // 低版本没有导出标志参数
                    @Suppress("UnspecifiedRegisterReceiverFlag")
                    appContext.registerReceiver(receiver, filter)
                }
                battery.value = sticky?.toBatteryStatus()
            },
            onUnregister = { appContext.unregisterReceiver(receiver) },
        )
        // addObserver replays events up to the owner's current state. If the owner is already
        // started, ON_START arrives at once and registers.
        val observer = LifecycleEventObserver { _, event -> binding.onEvent(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // The observer is removed first so that no lifecycle event reaches the binding after
            // the forced ON_DESTROY.
            lifecycleOwner.lifecycle.removeObserver(observer)
            // 离开组合时按销毁事件收尾，确保接收器解绑
            binding.onEvent(Lifecycle.Event.ON_DESTROY)
        }
    }
    return battery.value
}

@Composable
fun rememberPlayerNetworkType(context: Context): PlayerNetworkType {
    val appContext = context.applicationContext
    val source = remember(appContext) { androidPlayerNetworkSource(appContext) }
    // collectAsState is called with no initial value, so current is a StateFlow whose present
    // value is returned on first composition.
    val type = source.current.collectAsState().value
    return type.toPlayerNetworkType()
}

/**
 * 从 BATTERY_CHANGED 的 extras 取电量快照。
 *
 * @return 电量读数无效（缺失或 scale 不为正）时为 null。
 */
internal fun Intent.toBatteryStatus(): BatteryStatus? {
    // The -1 defaults for missing extras fail batteryPercentOf's checks, so the whole snapshot
    // becomes null.
    val percent = batteryPercentOf(
        level = getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
        scale = getIntExtra(BatteryManager.EXTRA_SCALE, -1),
    ) ?: return null
    // 缺省按未知处理，视作未充电
    val status = getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
    // A full status also counts as charging, so the glyph keeps the charging fill color.
    val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
        status == BatteryManager.BATTERY_STATUS_FULL
    return BatteryStatus(percent = percent, isCharging = charging)
}

/** 把数据源的网络种类映射到播放器的网络种类。Unknown/Offline 归为 Offline；Ethernet 归为 Wifi。 */
private fun AndroidPlayerNetworkType.toPlayerNetworkType(): PlayerNetworkType = when (this) {
    // An unknown network is shown with the offline label.
    AndroidPlayerNetworkType.Unknown,
    AndroidPlayerNetworkType.Offline -> PlayerNetworkType.Offline
    // Ethernet shares the Wi-Fi icon in the status bar.
    AndroidPlayerNetworkType.Wifi,
    AndroidPlayerNetworkType.Ethernet -> PlayerNetworkType.Wifi
    AndroidPlayerNetworkType.Cellular -> PlayerNetworkType.Cellular
    AndroidPlayerNetworkType.Cellular2G -> PlayerNetworkType.Cellular2G
    AndroidPlayerNetworkType.Cellular3G -> PlayerNetworkType.Cellular3G
    AndroidPlayerNetworkType.Cellular4G -> PlayerNetworkType.Cellular4G
    AndroidPlayerNetworkType.Cellular5G -> PlayerNetworkType.Cellular5G
}


/**
 * 按生命周期注册/解绑接收器：ON_START 注册，ON_STOP 与 ON_DESTROY 解绑；重复事件不重复调用。
 */
internal class StartedReceiverBinding(
    private val onRegister: () -> Unit,
    private val onUnregister: () -> Unit,
) {
    /**
     * True after onRegister has run and before the matching onUnregister.
     */
    private var registered = false

    fun onEvent(event: Lifecycle.Event) {
        when (event) {
            // The flag is set only after onRegister returns, so if registration throws, a later
            // ON_START tries again.
            Lifecycle.Event.ON_START -> if (!registered) {
                onRegister()
                registered = true
            }
            Lifecycle.Event.ON_STOP,
            Lifecycle.Event.ON_DESTROY -> if (registered) {
                // The flag is cleared before onUnregister, so a throwing unregister is never
                // attempted a second time.
                registered = false
                onUnregister()
            }
            else -> Unit
        }
    }
}
