package com.yy.myuko.shared.presentation.screen.episode.player.status

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.system.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.char
import kotlin.time.Clock

/**
 * 播放器画面显示的系统状态：时间、电量、网络种类，由 [rememberPlayerSystemStatus] 采集。
 */
data class PlayerSystemStatus(
    /** 时钟文字，形如 `23:45`，每到整分钟更新一次（见 [rememberPlayerSystemStatus]）。 */
    val clockText: String,
    /** 电量快照；读不到时为 null。 */
    val battery: BatteryStatus?,
    /** 当前网络种类。 */
    val network: PlayerNetworkType,
)

// 时钟格式，放顶层只构造一次。
private val ClockFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
    hour()
    char(':')
    minute()
}

/**
 * 把电量原始读数 level/scale 换算成百分比。
 *
 * @return 0‥100 的百分比；scale 不为正或 level 为负时为 null。
 */
fun batteryPercentOf(level: Int, scale: Int): Int? {
    if (scale <= 0 || level < 0) return null
    // Integer division truncates before clamping: level 37, scale 50 gives 74, and level 199,
    // scale 200 gives 99. A level above scale is capped at 100.
    return (level * 100 / scale).coerceIn(0, 100)
}

/**
 * 当前系统时间的时钟文字。
 *
 * 时区取设备本地时区而非 UTC。
 */
private fun currentClockText(): String =
    formatClock(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))

/** 把本地时间格式化成 `HH:mm`。 */
fun formatClock(dateTime: LocalDateTime): String = ClockFormat.format(dateTime)

/**
 * 系统时间的时钟文字，每到整分钟更新一次。
 *
 * 协程随组合启动，离开组合即停。
 */
@Composable
private fun rememberClockText(): String {
    // The initial value is read synchronously, so the first frame already shows the time before
    // the effect starts.
    val clockText = remember { mutableStateOf(currentClockText()) }
    LaunchedEffect(Unit) {
        while (isActive) {
            clockText.value = currentClockText()
            val millis = currentTimeMillis()
            // 等到下一个整分钟
            val delayMillis = 60_000L - millis % 60_000L
            // Waits until the next whole minute of epoch time. At millis % 60000 = 45,000 it waits
            // 15,000 ms. Exactly on a boundary it waits the full 60,000, never zero.
            delay(delayMillis)
        }
    }
    return clockText.value
}

/**
 * 采集时间、电量与网络种类。
 *
 * - 时间每到整分钟更新一次（见 [rememberClockText]）。
 * - 电量由 BATTERY_CHANGED 广播跟进，注册与解绑随生命周期进行。
 * - 网络种类来自平台网络数据源。
 */
@Composable
fun rememberPlayerSystemStatus(): PlayerSystemStatus {
    val context = LocalContext.current
    return PlayerSystemStatus(
        clockText = rememberClockText(),
        battery = rememberBatteryStatus(context),
        network = rememberPlayerNetworkType(context),
    )
}
