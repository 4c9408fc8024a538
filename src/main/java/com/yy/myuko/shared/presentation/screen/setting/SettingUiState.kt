/*
 * Immutable snapshot of the settings screen's state for Compose, covering login and logout, cache
 * size and clearing, the two confirmation dialogs, update checks and Dial settings. Every field
 * has a default, so SettingUiState() gives a fully built starting state.
 */
package com.yy.myuko.shared.presentation.screen.setting

import androidx.compose.runtime.Stable
import com.yy.myuko.business.hotplug.model.BaseUpdateResult

@Stable
data class SettingUiState(
    val isLoggedIn: Boolean = false,
    val isLoggingOut: Boolean = false,
    val cacheSize: String = "",
    /** 缓存字节数，可为 null。 */
    val cacheSizeBytes: Long? = null,
    val isClearingCache: Boolean = false,
    val cacheClearedNote: String? = null,
    /** 上一次清理缓存时是否跳过了正在播放的文件。 */
    val cacheSkippedActivePlayback: Boolean = false,
    val isClearCacheDialogVisible: Boolean = false,
    val isLogoutDialogVisible: Boolean = false,
    /** 可用的更新；没有时为 null */
    val pendingUpdate: BaseUpdateResult.UpdateAvailable? = null,
    val checkUpdateState: CheckUpdateState = CheckUpdateState.Idle,
    /** 是否正在更新。 */
    val isUpdating: Boolean = false,
    /** 运行平台是否支持自更新。 */
    val isAppUpdateSupported: Boolean = false,
    /** 是否显示 Dial 设置项。 */
    val isDialVisible: Boolean = false,
    /** 是否已 opt-in Dial。 */
    val isDialOptIn: Boolean = false,
)

/**
 * Only tracks whether an update check is running; an available update is kept in pendingUpdate
 * instead.
 */
enum class CheckUpdateState { Idle, Checking }
