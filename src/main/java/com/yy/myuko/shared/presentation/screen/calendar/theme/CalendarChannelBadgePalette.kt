/*
 * Supplies four badge colors that cycle by channel ordinal, with a default set exposed through a
 * static composition local so composables read it from the tree and a provider can swap in another
 * palette.
 */
package com.yy.myuko.shared.presentation.screen.calendar.theme

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * 日历版块色板：按版块序号在四种颜色之间循环取色。
 */
@Immutable
public data class CalendarChannelBadgePalette(
  private val firstChannel: Color,
  private val secondChannel: Color,
  private val thirdChannel: Color,
  private val fourthChannel: Color,
) {
  /**
   * 按版块序号取色（向下取模，负数序号同样落在四种颜色之内）。
   */
  public fun colorFor(channelOrdinal: Int): Color {
    // mod keeps the index in 0..3 even for negatives, so ordinal 5 gives 1 and ordinal -1 gives 3,
    // which picks fourthChannel.
    val index = channelOrdinal.mod(4)
    return when (index) {
      0 -> firstChannel
      1 -> secondChannel
      2 -> thirdChannel
      else -> fourthChannel
    }
  }
}

private val DefaultCalendarChannelBadgePalette = CalendarChannelBadgePalette(
  Color(0xFFF44E49),
  Color(0xFFF7A731),
  Color(0xFFAB5DD8),
  Color(0xFF20B8A3),
)

/**
 * Because this local is static, providing a different palette recomposes everything under the
 * provider.
 */
val LocalCalendarChannelBadgePalette: ProvidableCompositionLocal<CalendarChannelBadgePalette> =
  staticCompositionLocalOf { DefaultCalendarChannelBadgePalette }
