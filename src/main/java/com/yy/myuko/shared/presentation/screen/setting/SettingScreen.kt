/*
 * Builds the settings page from a view model's state. SettingScreen gets a SettingViewModel,
 * collects its uiState and its one-off effects, and maps the state fields and the caller's
 * navigation callbacks onto the stateless SettingScreenContent. SettingScreenContent lays out the
 * account, general, storage and about sections inside a scrolling column. After that column it
 * draws the clear-cache dialog, the logout dialog and, when an update result is pending, an update
 * dialog. Dialog visibility comes only from state flags, so the view model's request, confirm and
 * dismiss methods must flip those flags for any dialog to open or close.
 */
package com.yy.myuko.shared.presentation.screen.setting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.yy.myuko.business.hotplug.model.BaseUpdateResult
import com.yy.myuko.core.io.FileSize.Companion.bytes
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.collectSideEffects
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.res.icon.Exit
import com.yy.myuko.shared.presentation.res.icon.User
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import com.yy.myuko.shared.presentation.widget.InlineHelperText
import com.yy.myuko.shared.presentation.widget.NavBar
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UpdateDialog

/**
 * Login status comes from uiState.isLoggedIn, but phone and email come from the caller, so their
 * empty defaults just hide those rows. toLogin runs on the LoggedOut effect, while onLogin is
 * wired to the login prompt button.
 */
@Composable
fun SettingScreen(
    onBack: () -> Unit,
    phone: String = "",
    email: String = "",
    onDeviceManagement: () -> Unit = {},
    onDarkMode: () -> Unit = {},
    onAbout: () -> Unit = {},
    toLogin: () -> Unit = {},
    onLogin: () -> Unit = {},
    onChangePassword: () -> Unit = {},
) {
    // The initializer lambda runs only when the current ViewModelStoreOwner holds no
    // SettingViewModel yet, so recompositions reuse the same instance and its state.
    val viewModel: SettingViewModel = viewModel { SettingViewModel() }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and it
    // keeps the last value while collection is paused.
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // LoggedOut is forwarded to the caller's navigation, and messages go to the local toaster.
    // All are one-off effects, kept apart from the persistent uiState.
    viewModel.collectSideEffects { effect ->
        when (effect) {
            is SettingEffect.LoggedOut -> toLogin()
            is SettingEffect.ShowMessage -> toaster.show(effect.text)
            is SettingEffect.CacheAlreadySmall -> toaster.show("缓存已经很小，无需清除")
        }
    }

    // Derived values are recomputed on every recomposition. cacheRowNote picks the cache row text,
    // cacheNote appears only when active playback was skipped, and the confirm message includes
    // the size only when cacheSizeBytes is known. onUpdatingClick becomes the update dialog's
    // dismiss-request handler, while dismissUpdateDialog is wired to its cancel action.
    SettingScreenContent(
        loggedIn = uiState.isLoggedIn,
        phone = phone,
        email = email,
        cacheSize = cacheRowNote(uiState),
        cacheNote = if (uiState.cacheSkippedActivePlayback) "正在播放的内容未清理" else null,
        clearCacheMessage = clearCacheConfirmMessage(uiState.cacheSizeBytes),
        versionName = MyukoBuildConfig.versionName,
        clearCacheDialogVisible = uiState.isClearCacheDialogVisible,
        onBack = onBack,
        onDeviceManagement = onDeviceManagement,
        onDarkMode = onDarkMode,
        onAbout = onAbout,
        onClearCache = viewModel::requestClearCache,
        onConfirmClearCache = viewModel::confirmClearCache,
        onDismissClearCache = viewModel::dismissClearCacheDialog,
        appUpdateSupported = uiState.isAppUpdateSupported,
        onCheckForUpdate = viewModel::checkForUpdate,
        updateAvailable = uiState.pendingUpdate,
        onConfirmUpdate = viewModel::confirmUpdate,
        onDismissUpdate = viewModel::dismissUpdateDialog,
        logoutDialogVisible = uiState.isLogoutDialogVisible,
        onRequestLogout = viewModel::requestLogout,
        onLogout = viewModel::logout,
        onDismissLogout = viewModel::dismissLogoutDialog,
        onLogin = onLogin,
        onChangePassword = onChangePassword,
        updating = uiState.isUpdating,
        onUpdatingClick = { toaster.show("正在更新中，请稍候") },
        dialVisible = uiState.isDialVisible,
        dialOptIn = uiState.isDialOptIn,
        onToggleDialOptIn = viewModel::toggleDialOptIn,
    )
}

/**
 * Stateless layout: every input arrives as a parameter and every action leaves through a callback.
 * All parameters except onBack have defaults, so a preview can call it with just onBack. The
 * default clearCacheMessage is the message without a size.
 */
@Composable
internal fun SettingScreenContent(
    loggedIn: Boolean = false,
    phone: String = "",
    email: String = "",
    cacheSize: String = "",
    cacheNote: String? = null,
    clearCacheMessage: String = clearCacheConfirmMessage(null),
    versionName: String = "",
    clearCacheDialogVisible: Boolean = false,
    onBack: () -> Unit,
    onDeviceManagement: () -> Unit = {},
    onDarkMode: () -> Unit = {},
    onAbout: () -> Unit = {},
    onClearCache: () -> Unit = {},
    onConfirmClearCache: () -> Unit = {},
    onDismissClearCache: () -> Unit = {},
    appUpdateSupported: Boolean = false,
    onCheckForUpdate: () -> Unit = {},
    updateAvailable: BaseUpdateResult.UpdateAvailable? = null,
    onConfirmUpdate: () -> Unit = {},
    onDismissUpdate: () -> Unit = {},
    logoutDialogVisible: Boolean = false,
    onRequestLogout: () -> Unit = {},
    onLogout: () -> Unit = {},
    onDismissLogout: () -> Unit = {},
    onLogin: () -> Unit = {},
    onChangePassword: () -> Unit = {},
    updating: Boolean = false,
    onUpdatingClick: (() -> Unit)? = null,
    dialVisible: Boolean = false,
    dialOptIn: Boolean = false,
    onToggleDialOptIn: () -> Unit = {},
) {
    // The outer column fills the screen and paints the page background behind both the nav bar and
    // the scrolling content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MyukoTheme.colorScheme.bgColorSecondaryPage),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NavBar(title = "设置", onBack = onBack)
        // Only this inner column scrolls, so NavBar stays pinned above it.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = MyukoTheme.paddings.huge,
                    vertical = MyukoTheme.paddings.large,
                ),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            horizontalAlignment = Alignment.Start,
        ) {
            // The whole account section is skipped when logged out. Inside it, the phone and email
            // rows show only for non-empty values.
            if (loggedIn) {
                SettingSection(title = "账号与安全") {
                    if (phone.isNotEmpty()) {
                        SettingCell(title = "手机号", value = maskPhone(phone))
                    }
                    if (email.isNotEmpty()) {
                        SettingCell(title = "邮箱", value = email)
                    }
                    SettingCell(title = "修改密码", showArrow = true, onClick = onChangePassword)
                    // Device management is always the final row of this section, so it sets isLast
                    // and draws no divider below.
                    SettingCell(title = "登录设备管理", showArrow = true, isLast = true, onClick = onDeviceManagement)
                }
            }

            SettingSection(title = "通用设置") {
                // Dark mode is the last row only when the network-check row is hidden. For
                // example, with dialVisible false, isLast is true and no trailing divider is
                // drawn.
                SettingCell(title = "深色模式", showArrow = true, isLast = !dialVisible, onClick = onDarkMode)
                if (dialVisible) {
                    // The row shows the opt-in state as its value and calls onToggleDialOptIn when
                    // tapped. Like every other cell, its value only changes when the caller passes
                    // a new dialOptIn.
                    SettingCell(
                        title = "参与网络质量检测",
                        value = if (dialOptIn) "已开启" else "未开启",
                        note = "前台空闲时以极少流量检测与我们服务器的连接质量，每天不超过 1 MB，可随时关闭",
                        isLast = true,
                        onClick = onToggleDialOptIn,
                    )
                }
            }

            SettingSection(title = "存储") {
                // takeIf turns an empty cacheSize into null, so SettingCell leaves out the value
                // text instead of drawing an empty label.
                SettingCell(
                    title = "清除缓存",
                    value = cacheSize.takeIf { it.isNotEmpty() },
                    note = cacheNote,
                    showArrow = true,
                    isLast = true,
                    onClick = onClearCache,
                )
            }

            SettingSection(title = "关于") {
                // Uses the same isLast pattern as dark mode: "about us" closes the section only
                // when the update row is hidden.
                SettingCell(title = "关于我们", showArrow = true, isLast = !appUpdateSupported, onClick = onAbout)
                if (appUpdateSupported) {
                    SettingCell(title = "检查更新", value = versionName, showArrow = true, isLast = true, onClick = onCheckForUpdate)
                }
            }

            // Exactly one bottom button is shown, chosen by login state.
            if (loggedIn) {
                // The button only requests logout. The real logout runs through the confirm
                // dialog's onLogout.
                LogoutButton(onLogout = onRequestLogout)
            } else {
                LoginPromptButton(onLogin = onLogin)
            }
        }
    }

    // Both ConfirmDialogs are always composed and are switched by their visible flag, not by being
    // added to or removed from composition.
    ConfirmDialog(
        visible = clearCacheDialogVisible,
        message = clearCacheMessage,
        onDismiss = onDismissClearCache,
        onConfirm = onConfirmClearCache,
        confirmText = "清除",
    )
    ConfirmDialog(
        visible = logoutDialogVisible,
        message = "确定退出登录？",
        onDismiss = onDismissLogout,
        onConfirm = onLogout,
        confirmText = "确认",
    )
    // The update dialog exists only while updateAvailable is non-null, and visible is fixed at
    // true, so clearing the pending update in state removes it. Its version and size come from
    // result.upgradePackage.
    updateAvailable?.let { result ->
        UpdateDialog(
            visible = true,
            newVersion = result.upgradePackage.version,
            currentVersion = versionName,
            updateDescription = result.updateDesc,
            fileSize = formatFileSize(result.upgradePackage.fileSize),
            isUpdating = updating,
            onDismissRequest = onUpdatingClick,
            onCancel = onDismissUpdate,
            onConfirm = onConfirmUpdate,
        )
    }
}

/** 把字节数格式化为可读的文件大小字符串。 */
private fun formatFileSize(bytes: Long): String = bytes.bytes.toString()

/**
 * Draws a small caption followed by a rounded container that hosts the caller's rows in a
 * ColumnScope.
 */
@Composable
private fun SettingSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
        horizontalAlignment = Alignment.Start,
    ) {
        SingleText(
            text = title,
            color = MyukoTheme.colorScheme.textAndIconColorAverage,
            letterSpacing = 0.26.sp,
            style = MyukoTheme.typography.bodySmall,
        )
        // clip runs before background, so the container colour is cut to the rounded shape. With
        // the order reversed, the corners would stay square.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MyukoTheme.shapes.mediumSmall)
                .background(MyukoTheme.colorScheme.bgColorContainer),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/** 清除缓存行的右侧状态文案。 */
internal fun cacheRowNote(state: SettingUiState): String = when {
    // Checks run top to bottom, so the clearing text wins. For example, if isClearingCache is true
    // and cacheClearedNote is also set, the row shows the clearing text.
    state.isClearingCache -> "清理中…"
    // Once clearing has finished, a result note replaces the size until it is set back to null.
    state.cacheClearedNote != null -> state.cacheClearedNote
    else -> state.cacheSize
}

/** 清除缓存确认弹窗的正文，已知占用大小时附上大小。 */
internal fun clearCacheConfirmMessage(bytes: Long?): String =
    "将清除图片和视频播放缓存${bytes?.let { "（约 ${it.bytes}）" }.orEmpty()}。" +
        "不会删除已下载的视频、观看记录和账号设置。"

/**
 * Modifier order matters here. The first padding adds a margin outside the border, clip keeps the
 * focus indication inside the rounded shape, and the last padding spaces the content inside the
 * border.
 */
@Composable
private fun LoginPromptButton(
    onLogin: () -> Unit,
) {
    // interactionSource is null and the indication is LocalFocusRingOnlyIndication, so the tap
    // feedback is the focus-ring indication rather than a ripple.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MyukoTheme.paddings.medium)
            .border(
                width = 1.dp,
                color = MyukoTheme.colorScheme.brandColor,
                shape = MyukoTheme.shapes.smallMedium,
            )
            .clip(MyukoTheme.shapes.smallMedium)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onLogin,
            )
            .padding(vertical = MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(
            space = MyukoTheme.paddings.extraSmall,
            alignment = Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = AppIcons.User,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MyukoTheme.colorScheme.brandColor,
        )
        SingleText(
            text = "登录后体验更多功能",
            color = MyukoTheme.colorScheme.brandColor,
            fontWeight = FontWeight.Normal,
            style = MyukoTheme.typography.titleSmall,
        )
    }
}

/**
 * Has the same modifier chain and layout as LoginPromptButton, but uses the error colour and the
 * Exit icon.
 */
@Composable
private fun LogoutButton(
    onLogout: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = MyukoTheme.paddings.medium)
            .border(
                width = 1.dp,
                color = MyukoTheme.colorScheme.errorColor,
                shape = MyukoTheme.shapes.smallMedium,
            )
            .clip(MyukoTheme.shapes.smallMedium)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onLogout,
            )
            .padding(vertical = MyukoTheme.paddings.large),
        horizontalArrangement = Arrangement.spacedBy(
            space = MyukoTheme.paddings.extraSmall,
            alignment = Alignment.CenterHorizontally,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = AppIcons.Exit,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MyukoTheme.colorScheme.errorColor,
        )
        SingleText(
            text = "退出登录",
            color = MyukoTheme.colorScheme.errorColor,
            fontWeight = FontWeight.Normal,
            style = MyukoTheme.typography.titleSmall,
        )
    }
}

/**
 * Keeps the first three and last four characters around four stars. For example, "12345678901"
 * becomes "123****8901". Inputs shorter than seven characters are returned unchanged.
 */
private fun maskPhone(phone: String): String = if (phone.length >= 7) {
    phone.take(3) + "****" + phone.takeLast(4)
} else {
    phone
}

/**
 * Always clickable, even with the default no-op onClick. So display-only rows like phone and email
 * still take taps, but nothing happens.
 */
@Composable
private fun SettingCell(
    title: String,
    value: String? = null,
    note: String? = null,
    showArrow: Boolean = false,
    isLast: Boolean = false,
    onClick: () -> Unit = {},
) {
    // The start padding sits on the outer row and the end and vertical padding on the inner row,
    // so the whole padded area takes clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            )
            .padding(start = MyukoTheme.paddings.huge),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = MyukoTheme.paddings.huge,
                    end = MyukoTheme.paddings.huge,
                    bottom = MyukoTheme.paddings.huge,
                ),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f, fill = false) lets the title column shrink to make room for the value and
            // arrow, without stretching it when the text is short.
            Column(
                modifier = Modifier.weight(1f, fill = false),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                SingleText(text = title, style = MyukoTheme.typography.bodyMedium)
                if (note != null) {
                    InlineHelperText(text = note)
                }
            }

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (value != null) {
                    SingleText(
                        text = value,
                        color = MyukoTheme.colorScheme.textAndIconColorAverage,
                        style = MyukoTheme.typography.bodySmall,
                        letterSpacing = 0.26.sp,
                    )
                }
                if (showArrow) {
                    Icon(
                        imageVector = AppIcons.ArrowRightSmall,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MyukoTheme.colorScheme.textAndIconColorAverage
                    )
                }
            }
        }
    }
    // Each section passes isLast on its final visible row, so dividers appear only between rows.
    // Each divider starts at the same inset as the cell text.
    if (!isLast) {
        HorizontalDivider(
            modifier = Modifier.padding(start = MyukoTheme.paddings.huge),
            color = MyukoTheme.colorScheme.componentStroke,
        )
    }
}
