/*
 * Gathers the clock text, a battery snapshot and the network type into one PlayerSystemStatus,
 * then draws it as a status row over the full-screen player. rememberPlayerSystemStatus reads
 * LocalContext once and hands it to the platform battery and network readers. The clock comes from
 * a coroutine loop that sleeps until the next whole minute. PlayerSystemStatusBar shows the clock
 * on the left, then the network as a Wi-Fi icon or a text label, then the battery percentage and
 * BatteryGlyph, which appear only when the snapshot is non-null. batteryPercentOf and formatClock
 * are pure helpers, and the platform code also uses batteryPercentOf.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Wifi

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
    /**
     * hour() and minute() pad to two digits by default, so 9:05 formats as "09:05".
     */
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
    // This rejects the -1 defaults the platform reader passes for missing extras, and a zero
    // scale, which would otherwise divide by zero.
    if (scale <= 0 || level < 0) return null
    // Multiplying before dividing keeps integer precision: level 57 with scale 200 gives 5700 /
    // 200 = 28. A reading above scale, such as 210 / 200 = 105, is clamped to 100.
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
    // The state starts with the current time so the first frame has text before the effect runs,
    // and remember keeps it across recompositions.
    val clockText = remember { mutableStateOf(currentClockText()) }
    // The Unit key starts the loop once per entry into composition, and it is cancelled when the
    // composable leaves.
    LaunchedEffect(Unit) {
        while (isActive) {
            clockText.value = currentClockText()
            val millis = currentTimeMillis()
            // 等到下一个整分钟
            val delayMillis = 60_000L - millis % 60_000L
            // With millis % 60_000 = 45_000 the wait is 15_000 ms, so the loop wakes at the minute
            // boundary. A remainder of 0 waits a full 60_000 ms.
            delay(delayMillis)
        }
    }
    // Reading value here subscribes the caller, so it recomposes each time the loop writes a new
    // minute.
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
    // The context feeds only the battery and network readers; the clock needs none.
    val context = LocalContext.current
    return PlayerSystemStatus(
        clockText = rememberClockText(),
        battery = rememberBatteryStatus(context),
        network = rememberPlayerNetworkType(context),
    )
}


/** 网络种类在状态栏上的文字；Wi-Fi 画图标，不用文字。 */
internal fun PlayerNetworkType.statusLabel(): String = when (this) {
    // The when is an expression with no else, so it must cover every PlayerNetworkType value. The
    // Wi-Fi label still serves as the icon's content description.
    PlayerNetworkType.Offline -> "无网络"
    PlayerNetworkType.Wifi -> "WiFi"
    PlayerNetworkType.Cellular -> "移动网络"
    PlayerNetworkType.Cellular2G -> "2G"
    PlayerNetworkType.Cellular3G -> "3G"
    PlayerNetworkType.Cellular4G -> "4G"
    PlayerNetworkType.Cellular5G -> "5G"
}

/**
 * 全屏播放器顶部的系统状态行：左侧时钟，右侧网络种类与电量（读不到电量时不画）。
 */
@Composable
fun PlayerSystemStatusBar(modifier: Modifier = Modifier) {
    // Each bar instance starts its own clock loop, battery registration and network collection.
    val status = rememberPlayerSystemStatus()
    val color = MyukoTheme.colorScheme.textAndIconColorAnti
    val style = MyukoTheme.typography.labelMedium
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = status.clockText, color = color, style = style)
        // The weighted spacer pushes the network and battery items to the right edge. spacedBy
        // still adds a small gap around every child, including the spacer.
        Spacer(Modifier.weight(1f))
        // Only Wifi is drawn as an icon. On Android, Ethernet maps to Wifi, so it shows the icon
        // too.
        if (status.network == PlayerNetworkType.Wifi) {
            Icon(
                imageVector = AppIcons.Wifi,
                contentDescription = status.network.statusLabel(),
                modifier = Modifier.size(14.dp),
                tint = color,
            )
        } else {
            Text(text = status.network.statusLabel(), color = color, style = style)
        }
        // When the snapshot is null, both the percentage and the glyph are left out.
        status.battery?.let { battery ->
            Text(text = "${battery.percent}%", color = color, style = style)
            BatteryGlyph(battery, color)
        }
    }
}

/**
 * Draws a 22×11 dp battery: an outlined body, a cap on the right and a fill whose width scales
 * with percent. The fill uses the brand color while charging.
 */
@Composable
private fun BatteryGlyph(battery: BatteryStatus, color: Color) {
    val fillColor = if (battery.isCharging) MyukoTheme.colorScheme.brandColor else color
    Canvas(modifier = Modifier.size(width = 22.dp, height = 11.dp)) {
        val stroke = 1.dp.toPx()
        val capWidth = 2.dp.toPx()
        // The cap's width is taken off the body, so body and cap together span the canvas.
        val bodyWidth = size.width - capWidth
        // A stroke is centred on its path, so shifting by half the stroke keeps the whole outline
        // inside the canvas.
        drawRoundRect(
            color = color,
            topLeft = Offset(stroke / 2, stroke / 2),
            size = Size(bodyWidth - stroke, size.height - stroke),
            cornerRadius = CornerRadius(2.dp.toPx()),
            style = Stroke(stroke),
        )
        // The cap fills the middle third of the height, just right of the body.
        drawRect(
            color = color,
            topLeft = Offset(bodyWidth, size.height / 3),
            size = Size(capWidth, size.height / 3),
        )
        // An inset of two strokes leaves one stroke of gap inside the outline. At 1 px per dp the
        // body is 20 px wide, the full fill is 16 px, and 50% draws 8 × 7 px.
        val inset = stroke * 2
        drawRect(
            color = fillColor,
            topLeft = Offset(inset, inset),
            size = Size((bodyWidth - inset * 2) * battery.percent / 100f, size.height - inset * 2),
        )
    }
}
