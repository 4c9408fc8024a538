/*
 * Builds the cast page: it finds TVs on the local network, casts the prepared request to the one
 * picked, then acts as that TV's remote, with a recovery view when the connection drops.
 * CastScreen owns a CastViewModel and reads its main state plus two separate flows, the switching
 * toast and the compatible-playback state. User input travels down the tree as CastAction values
 * and goes back by invoking the view model. CastContent chooses the body from the session state,
 * while the exit confirmation, the auto-play countdown and the notice dialogs are layered after
 * the page. One-shot effects become toasts, navigation, leaving the page or a notification
 * permission request.
 */
package com.yy.myuko.shared.presentation.screen.cast

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.core.platform.formatDurationMs
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.Toast
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.shared.domain.cast.CastAutoPlayCountdown
import com.yy.myuko.shared.domain.cast.CastSessionNotice
import com.yy.myuko.shared.domain.cast.CastSessionState
import com.yy.myuko.shared.presentation.navigation.MemberCenterRouter
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.Pause1
import com.yy.myuko.shared.presentation.res.icon.Play1
import com.yy.myuko.shared.presentation.res.icon.PlayNext
import com.yy.myuko.shared.presentation.res.icon.PreviousEpisode
import com.yy.myuko.shared.presentation.res.icon.castSeekBackward10
import com.yy.myuko.shared.presentation.res.icon.castSeekForward10
import com.yy.myuko.shared.presentation.res.icon.castVolumeLow
import com.yy.myuko.shared.presentation.res.icon.sound
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.DialogMessageText
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * The cast page: searches for TVs and casts the prepared request [sessionId] to the one picked,
 * then works as the TV's remote. [onNavigateToDeviceList] opens the device list again for the same
 * request, without connecting to a remembered TV by itself.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CastScreen(
    sessionId: String,
    videoUrl: String,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit,
    reselectDevice: Boolean = false,
    onNavigateToDeviceList: (sessionId: String, videoUrl: String) -> Unit,
) {
    val context = LocalContext.current
    val navigator = LocalNavigator.current
    // The initializer runs only when the view model store holds no CastViewModel yet, so arguments
    // passed on later recompositions do not rebuild it.
    val viewModel = viewModel { CastViewModel(context, sessionId, videoUrl, reselectDevice) }
    val state by viewModel.stateCollectAsStateWithLifecycle()
    // A non-null switching value is drawn as a toast over the page; compatPlayback feeds the
    // compatible-playback link in the remote.
    val switching by viewModel.switching.collectAsState()
    val compatPlayback by viewModel.compatPlayback.collectAsState()
    // Whether the exit confirmation is open; the view model sees no Disconnect until the user
    // confirms it.
    var confirmExit by remember { mutableStateOf(false) }

    viewModel.collectSideEffects { effect ->
        when (effect) {
            is CastEffect.Message -> Toaster.show(Toast(effect.text))
            is CastEffect.Feedback -> showCastFeedback(effect.feedback)
            CastEffect.Exit -> onBack()
            CastEffect.OpenMembership -> navigator.navigate(MemberCenterRouter)
            // Only a grant is reported back, as NotificationPermissionGranted; a denial is dropped
            // without sending any action.
            CastEffect.RequestNotificationPermission -> requestCastNotificationPermission(
                context = context,
                onGranted = { viewModel(CastAction.NotificationPermissionGranted) },
                onDenied = {},
            )
        }
    }
    // During a device change, back returns to the remote instead of leaving the page.
    BackHandler(enabled = state.isChangingDevice) { viewModel(CastAction.Back) }

    // The switching toast is drawn after the page column inside this Box, so it stacks on top of
    // it.
    Box(Modifier.fillMaxSize().background(MyukoTheme.colorScheme.bgColorPage)) {
        Column(Modifier.fillMaxSize()) {
            // The back arrow follows the same rule as the BackHandler above, so both back paths
            // behave alike.
            NavBar(
                title = "投屏",
                onBack = { if (state.isChangingDevice) viewModel(CastAction.Back) else onBack() },
                rightContent = {
                    Text(
                        text = "设置",
                        modifier = Modifier.clickable(onClick = onOpenSettings).padding(8.dp),
                        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                        style = MyukoTheme.typography.bodyMedium,
                    )
                },
            )
            // A Disconnect from the body is intercepted here and only opens the confirmation
            // dialog; every other action goes straight to the view model. Reselecting a device
            // navigates to the device-list route with this page's own sessionId and videoUrl
            // instead of sending an action.
            CastContent(
                state = state,
                compatPlayback = compatPlayback,
                onAction = { action ->
                    if (action == CastAction.Disconnect) confirmExit = true else viewModel(action)
                },
                onReselectDevice = { onNavigateToDeviceList(sessionId, videoUrl) },
                onOpenWifiSettings = { openCastWifiSettings(context) },
            )
        }
        switching?.let { CastSwitchingToast(it) }
    }

    // Confirming closes the dialog first and then sends the Disconnect that was held back;
    // dismissing only closes it.
    ConfirmDialog(
        visible = confirmExit,
        onDismiss = { confirmExit = false },
        onConfirm = {
            confirmExit = false
            viewModel(CastAction.Disconnect)
        },
        confirmText = "退出投屏",
    ) {
        DialogMessageText(text = "退出后投屏设备将停止播放，手机可从当前进度继续观看")
    }
    // Shown for as long as the state carries a countdown; dismissing the dialog counts as
    // cancelling auto-play.
    state.countdown?.let { countdown ->
        CastAutoPlayDialog(
            countdown = countdown,
            onCancel = { viewModel(CastAction.CancelAutoPlay) },
            onPlayNow = { viewModel(CastAction.PlayNow) },
        )
    }
    // The notice dialogs get the view model's dispatch directly, not the intercepting lambda
    // above; none of their buttons sends Disconnect.
    CastNoticeDialogs(state = state, onAction = viewModel::dispatchAction, onOpenBackgroundSettings = {
        openCastBackgroundRunSettings(context)
    })
}

/** The page body: the device list while searching or changing device, the remote once connected. */
@Composable
fun ColumnScope.CastContent(
    state: CastState,
    onAction: (CastAction) -> Unit,
    compatPlayback: CastCompatPlaybackUi = CastCompatPlaybackUi(),
    onReselectDevice: () -> Unit = {},
    onOpenWifiSettings: () -> Unit = {},
) {
    // The session state picks the body. A Connected session shows the device list instead of the
    // remote only while the user is changing device. Both recovery states share one view that
    // differs only in its title and spinner.
    when (val session = state.sessionState) {
        is CastSessionState.Connected ->
            if (state.isChangingDevice) {
                CastDeviceList(state, onAction, onOpenWifiSettings)
            } else {
                CastRemote(state, session, compatPlayback, onAction)
            }
        is CastSessionState.Reconnecting -> CastRecovery(
            title = "正在重新连接${session.deviceName}…（第 ${session.attempt} 次）",
            reconnecting = true,
            onAction = onAction,
            onReselectDevice = onReselectDevice,
        )
        is CastSessionState.RecoveryAvailable -> CastRecovery(
            title = "与${session.deviceName}的连接已断开",
            reconnecting = false,
            onAction = onAction,
            onReselectDevice = onReselectDevice,
        )
        CastSessionState.Disconnected -> {
            // CastNoticeDialogs shows no dialog for RemoteExited, so this hint above the list is
            // the only sign that the TV left.
            if (state.notice is CastSessionNotice.RemoteExited) CastHint("电视端已退出播放，可重新选择设备投屏")
            CastDeviceList(state, onAction, onOpenWifiSettings)
        }
    }
}

/**
 * The device list: discovered TVs that can be picked, remembered TVs not found now shown greyed
 * out, a Wi-Fi hint when the phone is off the local network, and the search button.
 */
@Composable
private fun ColumnScope.CastDeviceList(
    state: CastState,
    onAction: (CastAction) -> Unit,
    onOpenWifiSettings: () -> Unit,
) {
    val context = LocalContext.current
    // The local-network check is remembered per search session and search flag. It runs again when
    // a search starts or ends, but not on every recomposition, so a network change in between is
    // picked up only at those points.
    val onLocalNetwork = remember(state.searchSessionId, state.isSearching) { hasCastLocalNetwork(context) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = if (state.isSearching) "正在搜索可投屏的设备…" else "可投屏的设备",
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            style = MyukoTheme.typography.titleMedium,
        )
        if (state.isSearching) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        }
    }
    if (!onLocalNetwork) {
        CastHint("手机未连接 Wi-Fi，请连接与电视相同的 Wi-Fi 后再搜索")
        UniversalButton(onClick = onOpenWifiSettings, text = "打开 Wi-Fi 设置", modifier = Modifier.padding(16.dp))
    }
    // Remembered devices are matched to discovered ones by id; with A and B discovered and A and C
    // remembered, only C is listed as offline.
    val onlineIds = state.devices.map { it.uuid }.toSet()
    val offlineRemembered = state.rememberedDevices.filter { it.id !in onlineIds }
    LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
        // Discovered rows are keyed by uuid, which must be unique in the list. A row reads as
        // connected only if it is the current device and the session is Connected, so after a
        // disconnect the old device is no longer marked.
        items(state.devices, key = { it.uuid }) { device ->
            CastDeviceRow(
                name = device.name,
                detail = listOf(device.deviceInfo.manufacturer, device.deviceInfo.modelName).filter { it.isNotBlank() }.joinToString(" "),
                selected = device.uuid == state.currentId && state.sessionState is CastSessionState.Connected,
                enabled = true,
                onClick = { onAction(CastAction.SelectDevice(device)) },
            )
        }
        if (offlineRemembered.isNotEmpty()) {
            item { CastHint("投过的设备（未在当前网络发现）") }
            // The prefix keeps these keys apart from the uuid keys of discovered rows in the same
            // LazyColumn.
            items(offlineRemembered, key = { "remembered-" + it.id }) { device ->
                CastDeviceRow(
                    name = device.name,
                    detail = listOf(device.manufacturer, device.modelName).filter { it.isNotBlank() }.joinToString(" "),
                    selected = false,
                    enabled = false,
                    onClick = {},
                )
            }
        }
        // The empty message waits for the search to finish, so during a search only the spinner in
        // the header shows.
        if (!state.isSearching && state.devices.isEmpty()) {
            item { CastHint("没有找到设备：请确认电视已开机，并与手机连接同一个 Wi-Fi") }
        }
    }
    // Disabled while a search runs, so it cannot be pressed again until the current round ends.
    UniversalButton(
        onClick = { onAction(CastAction.SearchDevice) },
        text = "重新搜索",
        enabled = !state.isSearching,
        modifier = Modifier.fillMaxWidth().padding(16.dp),
    )
}

/**
 * A disabled row ignores taps and draws its name in the disabled colour; the detail line is left
 * out when empty.
 */
@Composable
private fun CastDeviceRow(name: String, detail: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = MyukoTheme.colorScheme
    Column(
        Modifier.fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(
            text = if (selected) "$name（已连接）" else name,
            color = if (enabled) colors.textAndIconColorPrimary else colors.textAndIconColorDisabled,
            style = MyukoTheme.typography.bodyLarge,
        )
        if (detail.isNotEmpty()) {
            Text(text = detail, color = colors.textAndIconColorSecondary, style = MyukoTheme.typography.bodySmall)
        }
    }
}

/**
 * Small secondary text with list padding, used for the page's hints.
 */
@Composable
private fun CastHint(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
        style = MyukoTheme.typography.bodySmall,
    )
}

/**
 * The remote for a connected TV: a weighted column of status and controls, with a row below it
 * holding change-device and exit that stays at the bottom of the page.
 */
@Composable
private fun ColumnScope.CastRemote(
    state: CastState,
    session: CastSessionState.Connected,
    compatPlayback: CastCompatPlaybackUi,
    onAction: (CastAction) -> Unit,
) {
    val colors = MyukoTheme.colorScheme
    val playback = state.playback
    Column(
        Modifier.weight(1f).fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("已连接：${session.deviceName}", color = colors.textAndIconColorPrimary, style = MyukoTheme.typography.titleMedium)
        if (playback != null) {
            Text(
                text = listOf(playback.videoTitle, playback.episodeName).filter { it.isNotBlank() }.joinToString(" "),
                color = colors.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodyMedium,
            )
            // The playback computes the shown position for the current clock time on each
            // composition, rather than it being read as a stored value.
            val position = playback.displayedPositionMillis(currentTimeMillis())
            // Without a known duration there is nothing to scale a slider to, so only the time
            // text is shown.
            if (playback.durationMillis > 0L) {
                // While dragging, the thumb follows dragged instead of the reported position, so
                // playback updates do not pull it back mid-drag. Releasing sends one SeekTo with
                // the value truncated (65432.9 becomes 65432) and then hands the thumb back to the
                // position.
                var dragged by remember { mutableStateOf<Float?>(null) }
                // Usable only when the TV can seek and seeking is not blocked. Positions are
                // clamped, so 125000 ms with a 120000 ms duration puts the thumb at the end.
                Slider(
                    value = (dragged ?: position.toFloat()).coerceIn(0f, playback.durationMillis.toFloat()),
                    onValueChange = { dragged = it },
                    onValueChangeFinished = {
                        dragged?.let { onAction(CastAction.SeekTo(it.toLong())) }
                        dragged = null
                    },
                    valueRange = 0f..playback.durationMillis.toFloat(),
                    enabled = state.capabilities.canSeek && !state.seekBlocked,
                )
            }
            Text(
                text = "${formatDurationMs(position, playback.durationMillis)} / ${formatDurationMs(playback.durationMillis)}" +
                    if (playback.isPreparing) "　电视加载中…" else "",
                color = colors.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodySmall,
            )
        }
        // Shown only when the session carries entitlement information.
        state.entitlement?.let { entitlement ->
            Text(
                text = "今日剩余投屏时长：" + remainingTimeText(entitlement, state.remainingSeconds),
                color = colors.textAndIconColorSecondary,
                style = MyukoTheme.typography.bodySmall,
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            CastIconButton(AppIcons.PreviousEpisode, "上一集") { onAction(CastAction.PreviousEpisode) }
            // Both seek buttons send a relative step of SEEK_STEP_MILLIS; backward is sent as a
            // negative value.
            CastIconButton(AppIcons.castSeekBackward10, "快退") { onAction(CastAction.SeekBy(-SEEK_STEP_MILLIS)) }
            // The pause icon shows while playing and also when nothing is known about playback;
            // only an explicit isPlaying of false shows the play icon. Either way, the tap sends
            // the same toggle.
            CastIconButton(if (playback?.isPlaying != false) AppIcons.Pause1 else AppIcons.Play1, "播放/暂停") {
                onAction(CastAction.TogglePlaying)
            }
            CastIconButton(AppIcons.castSeekForward10, "快进") { onAction(CastAction.SeekBy(SEEK_STEP_MILLIS)) }
            CastIconButton(AppIcons.PlayNext, "下一集") { onAction(CastAction.NextEpisode) }
        }
        // Shown only for TVs that report volume control; the label shows the level once playback
        // reports one.
        if (state.capabilities.canControlVolume) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                CastIconButton(AppIcons.castVolumeLow, "音量减") { onAction(CastAction.VolumeDown) }
                Text(playback?.volume?.let { "音量 $it" } ?: "音量", color = colors.textAndIconColorSecondary)
                CastIconButton(AppIcons.sound, "音量加") { onAction(CastAction.VolumeUp) }
            }
        }
        // A single quality leaves nothing to choose, so chips appear only when there are two or
        // more; a chip is selected when its code matches the playing quality.
        if (state.qualities.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.qualities, key = { it.code }) { quality ->
                    FilterChip(
                        selected = playback?.quality?.code == quality.code,
                        onClick = { onAction(CastAction.SelectQuality(quality)) },
                        label = { Text(quality.code.uppercase()) },
                    )
                }
            }
        }
        // Speed chips follow the speeds the TV reports and are keyed by speed value, which must
        // therefore be unique.
        if (state.capabilities.playbackSpeeds.isNotEmpty()) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(state.capabilities.playbackSpeeds, key = { it.value }) { speed ->
                    FilterChip(
                        selected = playback?.playbackSpeed == speed.value,
                        onClick = { onAction(CastAction.SelectPlaybackSpeed(speed)) },
                        label = { Text("${speed.label}x") },
                    )
                }
            }
        }
        if (state.episodes.size > 1) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Episodes are keyed and matched by number and name together, for example the key
                // "3-第3集", so two entries with the same number but different names stay distinct.
                items(state.episodes, key = { "${it.episodeNum}-${it.episodeName}" }) { episode ->
                    FilterChip(
                        selected = playback?.episodeNum == episode.episodeNum && playback?.episodeName == episode.episodeName,
                        onClick = { onAction(CastAction.SelectEpisode(episode)) },
                        label = { Text(episode.episodeName) },
                    )
                }
            }
        }
        // The failure note applies only to the playback that failed. The key covers video, episode
        // number, episode name and quality, so after switching quality or episode the link offers
        // the compatible mode again.
        val formatFailed = playback != null && compatPlayback.formatFailedKey == castCompatPlaybackKey(playback)
        // A recast in flight takes priority over the failure note. The link is disabled only while
        // a recast is in flight, so it stays tappable after a failure.
        Text(
            text = when {
                compatPlayback.inFlight -> "正在换兼容方式重新投屏…"
                formatFailed -> "兼容方式也未能播放，电视可能不支持该视频格式"
                else -> "电视没声音或没画面？换兼容方式播放"
            },
            modifier = Modifier.clickable(enabled = !compatPlayback.inFlight) { onAction(CastAction.TryCompatiblePlayback) },
            color = colors.textAndIconColorBrand,
            style = MyukoTheme.typography.bodySmall,
        )
    }
    // Sits outside the weighted column, so it stays at the bottom; exit goes through onAction,
    // which CastScreen turns into the confirmation dialog.
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        UniversalButton(onClick = { onAction(CastAction.ChangeDevice) }, text = "换设备", modifier = Modifier.weight(1f))
        UniversalButton(onClick = { onAction(CastAction.Disconnect) }, text = "退出投屏", modifier = Modifier.weight(1f))
    }
}

/**
 * Icon button tinted with the primary text colour; description becomes the content description.
 */
@Composable
private fun CastIconButton(icon: androidx.compose.ui.graphics.vector.ImageVector, description: String, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(icon, contentDescription = description, tint = MyukoTheme.colorScheme.textAndIconColorPrimary)
    }
}

/**
 * Shared view for both recovery states. The buttons are centred vertically as a group, and
 * reconnect shows a spinner only while reconnecting. Reselecting uses the navigation callback
 * instead of an action, and exit sends Disconnect, which CastScreen confirms first.
 */
@Composable
private fun ColumnScope.CastRecovery(
    title: String,
    reconnecting: Boolean,
    onAction: (CastAction) -> Unit,
    onReselectDevice: () -> Unit,
) {
    Column(
        Modifier.weight(1f).fillMaxWidth().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = MyukoTheme.colorScheme.textAndIconColorPrimary, style = MyukoTheme.typography.titleMedium)
        UniversalButton(
            onClick = { onAction(CastAction.Reconnect) },
            text = "重新连接",
            isLoading = reconnecting,
            modifier = Modifier.fillMaxWidth(),
        )
        UniversalButton(onClick = onReselectDevice, text = "重新选择设备", modifier = Modifier.fillMaxWidth())
        Text(
            text = "退出投屏",
            modifier = Modifier.clickable { onAction(CastAction.Disconnect) }.padding(8.dp),
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            style = MyukoTheme.typography.bodyLarge,
        )
    }
}

/**
 * The seconds shown come from the countdown in the current state, so they follow each update;
 * dismissing cancels and confirming plays the next episode now.
 */
@Composable
private fun CastAutoPlayDialog(countdown: CastAutoPlayCountdown, onCancel: () -> Unit, onPlayNow: () -> Unit) {
    ConfirmDialog(
        visible = true,
        onDismiss = onCancel,
        onConfirm = onPlayNow,
        confirmText = "立即播放",
    ) {
        DialogMessageText(text = "${countdown.remainingSeconds} 秒后自动播放${countdown.nextEpisode.episodeName}")
    }
}

/** The session's notices and the online-fallback question, each as a dialog. */
@Composable
private fun CastNoticeDialogs(state: CastState, onAction: (CastAction) -> Unit, onOpenBackgroundSettings: () -> Unit) {
    // An online-fallback prompt takes priority: the early return skips the notice dialogs, so this
    // function shows at most one dialog at a time.
    state.onlineFallbackPrompt?.let { prompt ->
        ConfirmDialog(
            visible = true,
            onDismiss = { onAction(CastAction.DismissOnlineFallback) },
            onConfirm = { onAction(CastAction.ConfirmOnlineFallback) },
            confirmText = "改用在线播放",
        ) {
            DialogMessageText(text = "本地视频投屏失败（${prompt.reason}），是否改用在线片源投到${prompt.device.friendlyName}？")
        }
        return
    }
    // Each notice that has a dialog maps its dismiss and confirm to view model actions; the
    // notices in the last branch get no dialog here.
    when (val notice = state.notice) {
        is CastSessionNotice.EntitlementRequired -> ConfirmDialog(
            visible = true,
            onDismiss = { onAction(CastAction.DismissEntitlement) },
            onConfirm = { onAction(CastAction.OpenMembership) },
            confirmText = "开通会员",
        ) {
            DialogMessageText(text = notice.sheetTitle() + "，开通会员可不限时投屏")
        }
        // Both buttons clear the guide; confirming also opens the system settings for running in
        // the background afterwards.
        CastSessionNotice.FirstSuccessGuide -> ConfirmDialog(
            visible = true,
            onDismiss = { onAction(CastAction.DismissFirstSuccessGuide) },
            onConfirm = {
                onAction(CastAction.DismissFirstSuccessGuide)
                onOpenBackgroundSettings()
            },
            confirmText = "去设置",
        ) {
            DialogMessageText(
                text = "投屏时手机需要和电视保持同步，手机清理后台或省电冻结可能让电视停播。" +
                    "建议在系统设置里把本 App 设为「不优化电池」；部分手机还需在手机管家里允许自启动、锁定后台。",
            )
        }
        is CastSessionNotice.AutoPlayFailed -> ConfirmDialog(
            visible = true,
            onDismiss = { onAction(CastAction.CancelAutoPlay) },
            onConfirm = { onAction(CastAction.RetryAutoPlay) },
            confirmText = "重试",
        ) {
            // Dismissing cancels auto-play and confirming retries it.
            DialogMessageText(text = "自动播放${notice.next.episodeName}失败")
        }
        // The remote shows the compatible-playback entry for a format problem; a TV that left is
        // shown in the device list.
        CastSessionNotice.FormatMaybeUnsupported, is CastSessionNotice.RemoteExited, null -> Unit
    }
}

/**
 * The step for both seek directions, 10 000 ms, matching the 10-second icons.
 */
private const val SEEK_STEP_MILLIS = 10_000L
