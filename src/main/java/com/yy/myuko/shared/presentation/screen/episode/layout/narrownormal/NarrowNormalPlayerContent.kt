/*
 * Feeds one MediampPlayer into the slots of VideoScaffold and turns most user gestures into
 * EpisodeAction values sent through onAction. Back, more settings, fullscreen, start, line
 * switching, feedback and membership exchange go to their own callbacks instead. The controller
 * state lives here and flips when the gesture layer is tapped. The player's bounds in the root are
 * stored on every layout pass and reused both for the auto-PiP report and for the manual PiP
 * button. One when block picks at most one center overlay from the playback state, and
 * overlayContent is drawn after it in every case.
 */
package com.yy.myuko.shared.presentation.screen.episode.layout.narrownormal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.system.LocalPlatform
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.theme.OnDarkSurface
import com.yy.myuko.feature.videoplayer.ui.ControllerVisibility
import com.yy.myuko.feature.videoplayer.ui.PlayerControllerState
import com.yy.myuko.feature.videoplayer.ui.VideoPlayer
import com.yy.myuko.feature.videoplayer.ui.VideoScaffold
import com.yy.myuko.feature.videoplayer.ui.gesture.GestureFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.mouseFamily
import com.yy.myuko.feature.videoplayer.ui.gesture.PlayerFastSkipLockState
import com.yy.myuko.feature.videoplayer.ui.pip.PipAspectRatio
import com.yy.myuko.shared.domain.playback.model.SkipConfiguration
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.PlayStart
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import com.yy.myuko.shared.presentation.screen.episode.carriedPlayerSettings
import com.yy.myuko.shared.presentation.screen.episode.player.PlayerTopBar
import com.yy.myuko.shared.presentation.screen.episode.component.ErrorOverlay
import com.yy.myuko.shared.presentation.screen.episode.component.ErrorPanelContent
import com.yy.myuko.shared.presentation.screen.episode.component.ErrorPanelForm
import com.yy.myuko.shared.presentation.screen.episode.component.OverlayButton
import com.yy.myuko.shared.presentation.screen.episode.component.playbackErrorPanelContent
import com.yy.myuko.shared.presentation.screen.episode.component.LocalPlayerTipController
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuBindings
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuGestureLayer
import com.yy.myuko.shared.presentation.screen.episode.danmaku.host.EpisodeDanmakuRenderLayer
import org.openani.mediamp.MediampPlayer
import org.openani.mediamp.features.AspectRatioMode

/**
 * 普通（非全屏）形态的播放器：视频、弹幕、[PlayerTopBar]（返回、标题、画中画、画面比例、投屏、分享、更多设置）与 [NarrowNormalBottomBar]
 * 由 [VideoScaffold] 叠放，点按视频区切换控制器显隐。
 *
 * 中央依次为：播放失败面板（重试、可换线路时换线路、反馈）、播放请求等待中的加载圈、
 * 未开始播放时的封面播放按钮；播放受阻提示贴底显示；[overlayContent] 叠在最上层。
 * 开启自动画中画时，把播放器在根布局中的区域随 [screenMode] 上报。
 */
@Composable
fun NarrowNormalPlayerContent(
    player: MediampPlayer,
    fastSkipLockState: PlayerFastSkipLockState,
    gestureFamily: GestureFamily = LocalPlatform.current.mouseFamily,
    isDanmakuEnabled: Boolean,
    danmaku: EpisodeDanmakuBindings,
    showDanmakuInput: Boolean,
    isPlayRequestPending: Boolean,
    playIntentBlockedMessage: String?,
    showCoverPlayButton: Boolean,
    isPipEnabled: Boolean,
    isCastAvailable: Boolean,
    autoEnterPipPreferred: Boolean,
    screenMode: ScreenMode,
    onAction: (EpisodeAction) -> Unit,
    onPlaybackToggledByUser: () -> Unit,
    onBack: () -> Unit,
    onPortraitFullscreen: () -> Unit,
    onLandscapeFullscreen: () -> Unit,
    onStartPlayback: () -> Unit,
    onOpenMoreSettings: () -> Unit,
    onSwitchToNextLine: () -> Unit,
    onNavigateToFeedback: () -> Unit,
    overlayContent: @Composable () -> Unit = {},
    title: String? = null,
    playback: PlaybackState,
    modifier: Modifier = Modifier,
    canSwitchSource: Boolean,
    isFullscreenSupported: Boolean = true,
    isSubtitleEnabled: Boolean = false,
    onPanelVisibilityChanged: (Boolean) -> Unit = {},
    isLoginRequired: Boolean = false,
    skipConfiguration: SkipConfiguration = SkipConfiguration.Default,
    showVipBanner: Boolean = false,
    sessionKey: String? = null,
    onOpenVipExchange: () -> Unit = {},
) {
    // Created once with the controls visible and not keyed on any input, so visibility and the
    // lock survive recompositions, including ones with a new player.
    val controllerState = remember { PlayerControllerState(ControllerVisibility.Visible) }
    // The player's bounds in the root, for the PiP source rect; Zero until first laid out.
    var sourceRect by remember { mutableStateOf(Rect.Zero) }
    // Auto PiP is requested only when PiP is enabled and also preferred; if either is false, false
    // is sent.
    val autoEnterPip = isPipEnabled && autoEnterPipPreferred
    // Sends SetAutoEnterPip again whenever the flag, the bounds or the screen mode change. Since
    // the bounds update on every move or resize, a layout change can send it many times, and the
    // first send can still carry Rect.Zero.
    LaunchedEffect(autoEnterPip, sourceRect, screenMode) {
        onAction(EpisodeAction.SetAutoEnterPip(autoEnterPip, PipAspectRatio.fromRect(sourceRect), screenMode, sourceRect))
    }
    // Danmaku follow what the player actually does, not what was requested.
    val isPlaying = player.playbackState.collectAsState().value.isPlaying
    // Reports the user's intent before dispatching TogglePlayback. Only the bottom bar uses this
    // lambda; the cover button starts playback by its own path.
    val togglePause: () -> Unit = {
        onPlaybackToggledByUser()
        onAction(EpisodeAction.TogglePlayback)
    }
    // Bounds are read from the scaffold's own modifier, so sourceRect covers the whole player
    // area, bars included, in root coordinates.
    VideoScaffold(
        expanded = false,
        modifier = modifier.onGloballyPositioned { sourceRect = it.boundsInRoot() },
        controllerState = controllerState,
        gestureLocked = controllerState.isLocked,
        topBar = {
            PlayerTopBar(
                videoName = title.orEmpty(),
                showPictureInPicture = isPipEnabled,
                showCast = isCastAvailable,
                onBackPressed = onBack,
                onEnterPictureInPicture = {
                    onAction(EpisodeAction.EnterPip(isDanmakuEnabled, sourceRect, PipAspectRatio.fromRect(sourceRect)))
                },
                onAspectRatio = {
                    // Each tap moves on to the next mode, from the last one back to the first.
                    val modes = AspectRatioMode.entries
                    val current = carriedPlayerSettings(playback).second
                    onAction(EpisodeAction.SetAspectRatioMode(modes[(modes.indexOf(current) + 1) % modes.size]))
                },
                onCast = { onAction(EpisodeAction.Cast) },
                onShare = { onAction(EpisodeAction.Share) },
                onMore = onOpenMoreSettings,
            )
        },
        video = { VideoPlayer(player, Modifier.fillMaxSize()) },
        danmakuHost = {
            if (isDanmakuEnabled) {
                // Anything that leaves isPlaying false freezes the danmaku, not only a pause made
                // by the user.
                EpisodeDanmakuRenderLayer(danmaku = danmaku, player = player, isPaused = !isPlaying)
            }
        },
        gestureHost = {
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable(indication = null, interactionSource = null) { controllerState.toggleFullVisible() },
            ) {
                // A tap on a danmaku opens its menu; other taps toggle the controls.
                if (isDanmakuEnabled) {
                    // The tip controller is read from the composition local where the gesture
                    // layer is composed.
                    EpisodeDanmakuGestureLayer(danmaku = danmaku, tipController = LocalPlayerTipController.current, modifier = Modifier.fillMaxSize())
                }
            }
        },
        floatingMessage = {
            OnDarkSurface {
                // A null or blank message shows nothing.
                playIntentBlockedMessage?.takeIf { it.isNotBlank() }?.let { message ->
                    Text(
                        text = message,
                        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                        style = MyukoTheme.typography.bodySmall,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = MyukoTheme.paddings.colossal),
                    )
                }
            }
        },
        bottomBar = {
            OnDarkSurface {
                // commit.settle() is passed along as SeekTo's onFinished, so when it runs is up to
                // whatever handles SeekTo.
                NarrowNormalBottomBar(
                    playerState = player,
                    onSeekTo = { commit ->
                        onAction(EpisodeAction.SeekTo(commit.positionMillis, onFinished = { commit.settle() }))
                    },
                    onTogglePause = togglePause,
                    onPortraitFullscreen = onPortraitFullscreen,
                    onLandscapeFullscreen = onLandscapeFullscreen,
                    showPortrait = isFullscreenSupported,
                )
            }
        },
        centerOverlay = {
            when {
                // A members-only film or quality: the member prompt, whose button opens the membership exchange.
                playback is PlaybackState.Error.VipRequired -> ErrorOverlay(
                    content = ErrorPanelContent(
                        message = "开通会员即可观看",
                        primary = OverlayButton("开通会员", onOpenVipExchange, true),
                        secondary = null,
                        footerLink = null,
                    ),
                    form = ErrorPanelForm.PortraitHalf,
                    modifier = Modifier.fillMaxSize(),
                )
                // This is checked after VipRequired, so a state that matches both always gets the
                // member prompt, not the retry panel.
                playback is PlaybackState.Error -> ErrorOverlay(
                    content = playbackErrorPanelContent(
                        message = playback.message,
                        canSwitchSource = canSwitchSource,
                        onSwitchSource = onSwitchToNextLine,
                        onRetry = onStartPlayback,
                        onFeedback = onNavigateToFeedback,
                    ),
                    form = ErrorPanelForm.PortraitHalf,
                    modifier = Modifier.fillMaxSize(),
                )
                // The spinner appears only when there is no error, and a pending request wins over
                // the cover button.
                isPlayRequestPending -> CircularProgressIndicator(
                    color = MyukoTheme.colorScheme.brandColor,
                    modifier = Modifier.align(Alignment.Center),
                )
                // The cover button appears only in Idle. Its tap reports the user's intent, then
                // calls onStartPlayback rather than sending TogglePlayback.
                showCoverPlayButton && playback is PlaybackState.Idle -> IconButton(
                    onClick = {
                        onPlaybackToggledByUser()
                        onStartPlayback()
                    },
                    modifier = Modifier.align(Alignment.Center).size(56.dp),
                ) {
                    OnDarkSurface {
                        Icon(
                            imageVector = AppIcons.PlayStart,
                            contentDescription = "播放",
                            tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
                        )
                    }
                }
            }
            overlayContent()
        },
    )
}
