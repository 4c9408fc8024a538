/*
 * Drives the settings screen by keeping a SettingUiState and posting SettingEffect events for
 * login status, cache size and clearing, base-APK update checks and installs, logout, and an
 * optional dial opt-in switch. The initial state is seeded synchronously from the current login
 * state and the cache size the loader last stored. The init block then starts the background
 * observers and the cache-size recalculation. Clearing the cache writes the remaining size back
 * into the same loader. Busy flags in state (isClearingCache, checkUpdateState, isUpdating,
 * isLoggingOut) are checked before each action starts, so a repeated tap while one is in progress
 * is ignored.
 */
package com.yy.myuko.shared.presentation.screen.setting

import androidx.lifecycle.viewModelScope
import arrow.core.right
import com.russhwolf.settings.Settings
import com.yy.myuko.business.hotplug.core.BaseApkUpgradeCoordinator
import com.yy.myuko.business.hotplug.error.BaseApkInstallError
import com.yy.myuko.business.hotplug.error.UpdateCheckError
import com.yy.myuko.business.hotplug.model.BaseUpdateResult
import com.yy.myuko.business.hotplug.util.isHotplugRuntimeSupported
import com.yy.myuko.core.io.FileSize.Companion.bytes
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMvvmViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCacheStore
import com.yy.myuko.shared.data.dial.DialUserSwitch
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.GetUserStatusUseCase
import com.yy.myuko.shared.domain.auth.usecase.LogoutUseCase
import com.yy.myuko.shared.domain.cache.ContentCacheManager
import com.yy.myuko.shared.presentation.screen.bindingemail.BindEmailOverlay
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Builds the short note shown after a clear; the size text comes from the FileSize bytes
 * extension's toString.
 */
fun formatCacheClearedNote(sizeBytes: Long): String = "已清理 ${sizeBytes.bytes}"

class SettingViewModel :
    AbsMvvmViewModel<SettingUiState, SettingEffect>(),
    KoinComponent {
    private val logoutUseCase: LogoutUseCase by inject()
    private val getUserStatusUseCase: GetUserStatusUseCase by inject()
    private val authRepository: AuthRepository by inject()
    private val bindEmailOverlay: BindEmailOverlay by inject()
    private val contentCacheManager: ContentCacheManager by inject()
    private val apkUpgradeCoordinator: BaseApkUpgradeCoordinator by inject()
    /**
     * Timer that later hides cacheClearedNote; it is kept so a newer clear can cancel an older
     * timer.
     */
    private var clearedNoteJob: Job? = null

    /**
     * Loader that keeps the last computed size under the device owner. The store is null when
     * Koin's root scope has no Settings.Factory; CacheFirstLoader then decides what, if anything,
     * is persisted.
     */
    private val cacheSizeLoader =
        CacheFirstLoader(
            name = "settingCacheSize",
            ownerKey = CacheFirstLoader.deviceOwner,
            refreshPolicy = CacheRefreshPolicy.realtime,
            store =
                getKoin().scopeRegistry.rootScope
                    .getOrNull<Settings.Factory>()
                    ?.let { f ->
                        RawResponseCacheStore(
                            RawResponseCache(f, "rawCacheSetting"),
                            "settingCacheSize",
                            Long.serializer(),
                        )
                    },
        )

    /**
     * Optional dependency; when absent, observeDialSwitch and toggleDialOptIn do nothing.
     */
    private val dialUserSwitch =
        getKoin().scopeRegistry.rootScope
            .getOrNull<DialUserSwitch>()

    /**
     * peek returns the stored size without recomputing it, so the screen shows a value at once.
     * With nothing stored, the label is the placeholder and cacheSizeBytes is null.
     */
    override val initialState =
        SettingUiState(
            isLoggedIn = authRepository.loginState.value is LoginState.LoggedIn,
            cacheSize = cacheSizeLoader.peek()?.let { it.bytes.toString() } ?: "计算中…",
            cacheSizeBytes = cacheSizeLoader.peek(),
            isAppUpdateSupported = isHotplugRuntimeSupported(),
        )

    init {
        observeLoginState()
        refreshCacheSize()
        observeDialSwitch()
    }

    private fun observeDialSwitch() {
        val sw = dialUserSwitch ?: return
        // Pairs the latest visible and optIn values, so a change in either one writes both into
        // state.
        combine(sw.visible, sw.optIn) { v, o -> v to o }
            .onEach { (v, o) -> updateState { it.copy(isDialVisible = v, isDialOptIn = o) } }
            .launchIn(backgroundScope)
        // Runs the switch sync once per ViewModel, alongside the observer.
        backgroundScope.launch { sw.dialSwitchSync() }
    }

    private fun observeLoginState() {
        authRepository.loginState
            .onEach { ls ->
                val isIn = ls is LoginState.LoggedIn
                updateState { it.copy(isLoggedIn = isIn) }
                // Every LoggedIn emission re-checks the user status; a LoggedOut emission only
                // updates the flag.
                if (isIn) refreshStatus()
            }.launchIn(backgroundScope)
    }

    private fun refreshCacheSize() {
        backgroundScope.launch {
            // The lambda recalculates the size and wraps it as a successful Either. Only an
            // Updated event changes state; any other event leaves the peeked value on screen.
            val e = cacheSizeLoader.refresh(trigger = CacheCheckTrigger.PageEnter) {
                contentCacheManager.calculateSizeBytes().right()
            }
            if (e is CacheFirstEvent.Updated) {
                val bytes = e.value
                updateState {
                    it.copy(cacheSize = bytes.bytes.toString(), cacheSizeBytes = bytes)
                }
            }
        }
    }

    internal fun refreshStatus() {
        val login = authRepository.loginState.value
        // The login value captured here is compared again after the async call. This drops a
        // status that arrives after a logout or a switch to another session.
        if (login !is LoginState.LoggedIn) return
        backgroundScope.launch {
            getUserStatusUseCase().onRight { status ->
                if (authRepository.loginState.value != login) return@onRight
                // The overlay receives a callback that re-runs refreshStatus, which repeats the
                // same login guard.
                bindEmailOverlay.requestAutoPrompt(
                    status.needBindEmail,
                ) { refreshStatus() }
            }
        }
    }

    private fun UpdateCheckError.toCheckUpdateMessage() =
        when (this) {
            // Unsupported shows its message unchanged; every other error gets the failure prefix.
            UpdateCheckError.Unsupported -> message
            is UpdateCheckError.Upstream,
            is UpdateCheckError.DownloadFailed,
            is UpdateCheckError.Unknown,
            -> "检查更新失败：$message"
        }

    fun requestClearCache() {
        val s = state.value
        if (s.isClearingCache) return
        // The limit is 1 MiB. An unknown size (null) counts as Long.MAX_VALUE, so the dialog
        // opens. For example, 500_000 bytes posts CacheAlreadySmall, while 2_000_000 bytes shows
        // the dialog.
        if ((s.cacheSizeBytes ?: Long.MAX_VALUE) < 1_048_576) {
            poseEffect(SettingEffect.CacheAlreadySmall)
        } else {
            updateState { it.copy(isClearCacheDialogVisible = true) }
        }
    }

    fun dismissClearCacheDialog() {
        updateState { it.copy(isClearCacheDialogVisible = false) }
    }

    fun confirmClearCache() {
        // A second confirm while a clear is running only closes the dialog.
        if (state.value.isClearingCache) {
            updateState { it.copy(isClearCacheDialogVisible = false) }
            return
        }
        updateState { it.copy(isClearCacheDialogVisible = false, isClearingCache = true) }
        backgroundScope.launch {
            // 清完即用剩余大小更新 loader 的本地值。
            // try/finally 保证协程被取消 / 异常时 isClearingCache 也能复位。
            try {
                val result = contentCacheManager.clearAll()
                // Lets the next peek return the remaining size without a recalculation.
                cacheSizeLoader.updateLocal { result.remainingBytes }
                updateState {
                    it.copy(
                        cacheSize = result.remainingBytes.bytes.toString(),
                        cacheSizeBytes = result.remainingBytes,
                        cacheClearedNote = formatCacheClearedNote(result.freedBytes),
                        cacheSkippedActivePlayback = result.skippedActivePlayback,
                    )
                }
                // Cancelling first stops an older timer from hiding this newer note early.
                clearedNoteJob?.cancel()
                // The timer is launched in backgroundScope rather than as a child of this
                // coroutine, so the finally block runs right away and the note stays for 3 s.
                clearedNoteJob =
                    backgroundScope.launch {
                        delay(3_000)
                        updateState { it.copy(cacheClearedNote = null) }
                    }
            } finally {
                updateState { it.copy(isClearingCache = false) }
            }
        }
    }

    fun checkForUpdate() {
        if (state.value.checkUpdateState == CheckUpdateState.Checking) return
        viewModelScope.launch {
            updateState { it.copy(checkUpdateState = CheckUpdateState.Checking) }
            // Both branches return checkUpdateState to Idle; the left branch also posts the mapped
            // error message.
            apkUpgradeCoordinator.checkBaseUpgrade().fold(
                ifLeft = { error ->
                    poseEffect(SettingEffect.ShowMessage(error.toCheckUpdateMessage(), succeed = false))
                    updateState { it.copy(checkUpdateState = CheckUpdateState.Idle) }
                },
                ifRight = { result ->
                    updateState { it.copy(checkUpdateState = CheckUpdateState.Idle) }
                    when (result) {
                        BaseUpdateResult.UpToDate ->
                            poseEffect(
                                SettingEffect.ShowMessage("已更新至最新版本", succeed = true),
                            )

                        is BaseUpdateResult.UpdateAvailable ->
                            updateState { it.copy(pendingUpdate = result) }
                    }
                },
            )
        }
    }

    fun dismissUpdateDialog() {
        // The dialog cannot be dismissed while a download or install is in progress.
        if (state.value.isUpdating) return
        updateState { it.copy(pendingUpdate = null) }
    }

    fun confirmUpdate() {
        if (state.value.isUpdating) return
        // Without a pending result from checkForUpdate, this is a no-op. isUpdating is set before
        // the launch, so a second call in the meantime returns early.
        val pending = state.value.pendingUpdate ?: return
        updateState { it.copy(isUpdating = true) }
        viewModelScope.launch {
            apkUpgradeCoordinator
                .downloadBaseUpgrade(pending)
                .fold(
                    ifLeft = { error ->
                        poseEffect(SettingEffect.ShowMessage("下载更新失败：${error.message}", succeed = false))
                        updateState { it.copy(pendingUpdate = null, isUpdating = false) }
                    },
                    ifRight = { downloaded ->
                        apkUpgradeCoordinator.installBaseUpgrade(downloaded).fold(
                            ifLeft = { error ->
                                val msg = when (error) {
                                    is BaseApkInstallError.PermissionDenied -> "请允许安装未知来源应用"
                                    is BaseApkInstallError.ApkMissing -> "安装包已失效，请重新下载"
                                    else -> "安装更新失败：${error.message}"
                                }
                                poseEffect(SettingEffect.ShowMessage(msg, succeed = false))
                            },
                            ifRight = { },
                        )
                        updateState { it.copy(pendingUpdate = null, isUpdating = false) }
                    },
                )
        }
    }

    /**
     * Opening the dialog is refused while a logout is running.
     */
    fun requestLogout() {
        if (state.value.isLoggingOut) return
        updateState { it.copy(isLogoutDialogVisible = true) }
    }

    fun dismissLogoutDialog() {
        updateState { it.copy(isLogoutDialogVisible = false) }
    }

    fun logout() {
        // The dialog is hidden even when the call then returns early because a logout is already
        // running.
        updateState { it.copy(isLogoutDialogVisible = false) }
        if (state.value.isLoggingOut) return
        backgroundScope.launch {
            updateState { it.copy(isLoggingOut = true) }
            // The use case's result is not inspected, so the flag is reset and LoggedOut is posted
            // after every completed call.
            logoutUseCase()
            updateState { it.copy(isLoggingOut = false) }
            poseEffect(SettingEffect.LoggedOut)
        }
    }

    public override fun onCleared() {
        // Releases the loader before the base class tears the ViewModel down.
        cacheSizeLoader.release()
        super.onCleared()
    }

    fun toggleDialOptIn() {
        val sw = dialUserSwitch ?: return
        // Flips the current optIn value; the screen picks up the change through the observer
        // started in observeDialSwitch.
        sw.setOptIn(!sw.optIn.value)
    }

    private companion object
}
