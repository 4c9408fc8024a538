/*
 * Holds fixed composable lambdas for the cast screen: dialog message bodies, button labels, close
 * and VIP icons, and preview renderings that pass hand-built states to CastContent,
 * CastAutoPlayDialogContent and CastRecoveryOverlayContent. Every property is initialized once,
 * when the object is first accessed, so all callers share the same lambda instance instead of
 * allocating one on each recomposition. The receiver type sets where a lambda fits: ColumnScope
 * lambdas fill column slots such as dialog bodies, the RowScope lambda fills a row slot, and plain
 * lambdas fill icon or text slots. Nothing here holds mutable state, and every action callback
 * passed in is an empty lambda.
 */
package com.yy.myuko.shared.presentation.screen.cast

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.shared.domain.cast.CastAutoPlayCountdown
import com.yy.myuko.shared.domain.cast.CastEntitlement
import com.yy.myuko.shared.domain.cast.CastQueueEpisode
import com.yy.myuko.shared.domain.cast.CastRemoteExitReason
import com.yy.myuko.shared.domain.cast.CastSessionNotice
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.CastVipPicture
import com.yy.myuko.shared.presentation.res.icon.closeCircle
import com.yy.myuko.shared.presentation.res.icon.closeSmall
import com.yy.myuko.shared.presentation.widget.DialogMessageText

// Shared composable lambdas and preview content used by the cast screen.
@Suppress("ktlint")
internal object ComposableSingletons {
  /**
   * Dialog body about keeping the phone alive in the background while casting. The two literals
   * are joined with + and have no separator between them, so DialogMessageText receives them as a
   * single paragraph.
   */
  internal val lambda1960888344:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      val backgroundPlaybackSetupSummary =
        "投屏时手机需要和电视保持同步，手机清理后台或省电冻结可能让电视停播。" +
          "建议在系统设置里把本 App 设为「不优化电池」；部分手机还需在手机管家里允许自启动、锁定后台。"
      DialogMessageText(text = backgroundPlaybackSetupSummary)
    }

  /**
   * Confirmation body for leaving cast mode, saying that the remote device stops and the phone can
   * resume from the current position.
   */
  internal val lambda1064449453:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      val message = "退出后投屏设备将停止播放，手机可从当前进度继续观看"
      DialogMessageText(text = message)
    }

  /**
   * Label for a search-again action. It uses the Anti text color, which it shares with the Wi-Fi
   * settings and reconnect labels, while the help label below uses the Brand color instead.
   */
  internal val lambda498279857:
    @Composable
    (() -> Unit) =
    @Composable {
      Text(
        text = "重新搜索",
        color = MyukoTheme.colorScheme.textAndIconColorAnti,
        style = MyukoTheme.typography.bodyMedium,
      )
    }

  internal val lambda1349623642:
    @Composable
    (() -> Unit) =
    @Composable {
      Text(
        text = "查看帮助",
        color = MyukoTheme.colorScheme.textAndIconColorBrand,
        style = MyukoTheme.typography.bodyMedium,
      )
    }

  /**
   * Label for opening the system Wi-Fi settings. It uses the same bodyMedium style and Anti color
   * as the search-again label.
   */
  internal val lambda168180977:
    @Composable
    (() -> Unit) =
    @Composable {
      Text(
        text = "打开 Wi-Fi 设置",
        color = MyukoTheme.colorScheme.textAndIconColorAnti,
        style = MyukoTheme.typography.bodyMedium,
      )
    }

  internal val lambda409794352:
    @Composable
    (() -> Unit) =
    @Composable {
    }

  /**
   * Close icon with a content description, so accessibility services announce the button instead
   * of skipping it.
   */
  private val lambda1776042936:
    @Composable
    (() -> Unit) =
    @Composable {
      Icon(
        imageVector = AppIcons.closeSmall,
        contentDescription = "关闭",
      )
    }

  /**
   * Takes its color from LocalContentColor.current instead of a theme token, so the label follows
   * whatever content color the surrounding row's container provides.
   */
  private val lambda898953971:
    @Composable
    (RowScope.() -> Unit) =
    @Composable {
      Text(
        text = "兑换会员",
        color = LocalContentColor.current,
      )
    }

  /**
   * Icon for dismissing auto-play, tinted with the Secondary text color. A content description is
   * set so the dismiss control can be announced.
   */
  internal val lambda2041332110:
    @Composable
    (() -> Unit) =
    @Composable {
      Icon(
        imageVector = AppIcons.closeCircle,
        contentDescription = "关闭自动连播",
        tint = MyukoTheme.colorScheme.textAndIconColorSecondary,
      )
    }

  internal val lambda322438630:
    @Composable
    (() -> Unit) =
    @Composable {
      Text(text = "立即播放")
    }

  /**
   * A tint of Color.Unspecified draws the vector in its own colors instead of recoloring it with
   * LocalContentColor, and a null contentDescription marks the icon as decorative.
   */
  internal val lambda969305241:
    @Composable
    (() -> Unit) =
    @Composable {
      Icon(
        imageVector = AppIcons.CastVipPicture,
        contentDescription = null,
        tint =
          androidx.compose.ui.graphics.Color
            .Unspecified,
      )
    }

  /**
   * This label and the next two share bodyLarge but take different color tokens (Anti, Primary,
   * Average), so the three recovery options differ only in color.
   */
  internal val lambda1981267462:
    @Composable
    (() -> Unit) =
    @Composable {
      Text(
        text = "重新连接",
        color = MyukoTheme.colorScheme.textAndIconColorAnti,
        style = MyukoTheme.typography.bodyLarge,
      )
    }

  internal val lambda1306030997:
    @Composable
    (() -> Unit) =
    @Composable {
      Text(
        text = "重新选择设备",
        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
        style = MyukoTheme.typography.bodyLarge,
      )
    }

  internal val lambda1463705201:
    @Composable
    (() -> Unit) =
    @Composable {
      Text(
        text = "退出投屏",
        color = MyukoTheme.colorScheme.textAndIconColorAverage,
        style = MyukoTheme.typography.bodyLarge,
      )
    }

  /**
   * Preview of the device picker populated with both discovered and remembered devices from the
   * fake lists.
   */
  private val lambda1933999902:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          CastState(
            castDevices = fakeCastDevices,
            rememberedCastDevices = fakeRememberedCastDevices,
          ),
        onAction = {},
      )
    }

  /**
   * Renders CastState with every constructor default in place.
   */
  private val lambda1307631018:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(state = CastState(), onAction = {})
    }

  /**
   * Overrides only isWifiConnected to false, leaving all other fields at their defaults so the
   * no-Wi-Fi branch is shown on its own.
   */
  private val lambda2094091565:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(state = CastState(isWifiConnected = false), onAction = {})
    }

  /**
   * Entitlement notice shown with the overlay on. In this state vipActive and adQualified are
   * false and remainingDailySeconds is 0, while canRequestAdGrant is true with
   * adGrantRemainingCount 3 and durationSeconds, maxDurationSeconds and adGrantMaxDurationSeconds
   * all set to 360.
   */
  private val lambda906527273:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          CastState(
            notice =
              CastSessionNotice.EntitlementRequired(
                entitlement =
                  CastEntitlement(
                    vipActive = false,
                    adQualified = false,
                    durationSeconds = 360L,
                    maxDurationSeconds = 360L,
                    remainingDailySeconds = 0L,
                    loginRequired = false,
                    message = "普通用户",
                    code = "need_entitlement",
                    canRequestAdGrant = true,
                    adGrantReason = "watch_ad_casting",
                    adGrantMaxDurationSeconds = 360L,
                    adGrantRemainingCount = 3,
                  ),
              ),
            showOverlay = true,
          ),
        onAction = {},
      )
    }

  /**
   * Connected and playing with an empty speeds list. The next preview is paused with the fake
   * speed list, so the two cover both ends of each flag.
   */
  private val lambda795244741:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          fakeConnectedCastState(
            isPlaying = true,
            speeds = emptyList(),
          ),
        onAction = {},
      )
    }

  private val lambda546702638:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          fakeConnectedCastState(
            isPlaying = false,
            speeds = fakeCastPlaybackSpeeds,
          ),
        onAction = {},
      )
    }

  /**
   * Passes the same arguments as lambda1245367980, so both render an identical connected, playing
   * state.
   */
  private val lambda542851255:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          fakeConnectedCastState(
            isPlaying = true,
            speeds = fakeCastPlaybackSpeeds,
          ),
        onAction = {},
      )
    }

  /**
   * Connected state carrying the FirstSuccessGuide notice on top of normal playback.
   */
  private val lambda1616410468:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          fakeConnectedCastState(
            isPlaying = true,
            speeds = fakeCastPlaybackSpeeds,
            notice = CastSessionNotice.FirstSuccessGuide,
          ),
        onAction = {},
      )
    }

  private val lambda1245367980:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          fakeConnectedCastState(
            isPlaying = true,
            speeds = fakeCastPlaybackSpeeds,
          ),
        onAction = {},
      )
    }

  /**
   * Sets danmakuAvailable to false and otherwise matches the playing preview with speeds.
   */
  private val lambda1219600318:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          fakeConnectedCastState(
            isPlaying = true,
            speeds = fakeCastPlaybackSpeeds,
            danmakuAvailable = false,
          ),
        onAction = {},
      )
    }

  /**
   * Connected state with a RemoteExited notice whose reason is Stopped.
   */
  private val lambda542385321:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          fakeConnectedCastState(
            isPlaying = true,
            speeds = fakeCastPlaybackSpeeds,
            notice = CastSessionNotice.RemoteExited(CastRemoteExitReason.Stopped),
          ),
        onAction = {},
      )
    }

  /**
   * AutoPlayFailed notice for a queue episode titled and numbered 4.
   */
  private val lambda577564020:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastContent(
        state =
          fakeConnectedCastState(
            isPlaying = true,
            speeds = fakeCastPlaybackSpeeds,
            notice =
              CastSessionNotice.AutoPlayFailed(
                episode =
                  CastQueueEpisode(
                    title = "第 4 集",
                    episodeNumber = 4,
                  ),
              ),
          ),
        onAction = {},
      )
    }

  /**
   * Countdown for episode 3 with remainingSeconds 5, while autoPlayMessage names episode 2. Both
   * callbacks are empty lambdas.
   */
  private val lambda423730909:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      CastAutoPlayDialogContent(
        countdown =
          CastAutoPlayCountdown(
            episode =
              CastQueueEpisode(
                title = "第 3 集",
                episodeNumber = 3,
              ),
            remainingSeconds = 5,
          ),
        autoPlayMessage = "第 2 集",
        errorMessage = "",
        onCancel = {},
        onFailed = {},
      )
    }

  /**
   * Recovery overlay in the Reconnecting state on its first attempt, for a named device.
   */
  private val lambda1516862746:
    @Composable
    (() -> Unit) =
    @Composable {
      CastRecoveryOverlayContent(
        state =
          CastSessionState.Reconnecting(
            deviceName = "客厅电视",
            attempt = 1,
          ),
        onReconnect = {},
        onResume = {},
      )
    }

  /**
   * Wraps lambda1516862746 in OnDarkSurface so the overlay is previewed on a dark background. The
   * reference is read only when this lambda runs, which is after the object has finished
   * initializing.
   */
  private val lambda794290797:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      OnDarkSurface(lambda1516862746)
    }

  /**
   * RecoveryAvailable with remainingMs at its zero edge, for the same device name as the
   * Reconnecting preview.
   */
  private val lambda2111554285:
    @Composable
    (() -> Unit) =
    @Composable {
      CastRecoveryOverlayContent(
        state =
          CastSessionState.RecoveryAvailable(
            deviceName = "客厅电视",
            remainingMs = 0L,
          ),
        onReconnect = {},
        onResume = {},
      )
    }

  /**
   * Applies the same OnDarkSurface wrapping to the RecoveryAvailable overlay above.
   */
  private val lambda718495322:
    @Composable
    (ColumnScope.() -> Unit) =
    @Composable {
      OnDarkSurface(lambda2111554285)
    }
}
