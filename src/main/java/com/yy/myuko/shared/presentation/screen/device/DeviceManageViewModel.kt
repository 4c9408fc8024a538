/*
 * Drives the device-management screen as a FlowRedux state machine. Its first state is restored
 * from a per-account cache when one exists, and it then loads, background-checks and changes the
 * device list. Every list fetch goes through one CacheFirstLoader, and results are folded into
 * state by withInfo. The spec routes work by state conditions: loading starts a load; idle entry
 * and AppForeground start background checks; isOperating with a pending delete or rename,
 * pendingEmailGate, and isVerifyingPrimary each run their handler on entry. justCheckedByLoad is
 * read and cleared on idle entry so that a check is not repeated right after a load, and the
 * loader is released in onCleared.
 */
package com.yy.myuko.shared.presentation.screen.device

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.russhwolf.settings.Settings
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.cache.CacheCheckTrigger
import com.yy.myuko.shared.data.cache.CacheFirstEvent
import com.yy.myuko.shared.data.cache.CacheFirstLoader
import com.yy.myuko.shared.data.cache.CacheRefreshPolicy
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCacheStore
import com.yy.myuko.shared.data.cache.mergeById
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.CodeType
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.auth.usecase.SendVerifyCodeUseCase
import com.yy.myuko.shared.domain.device.error.DeviceError
import com.yy.myuko.shared.domain.device.model.DeviceManageInfo
import com.yy.myuko.shared.domain.device.usecase.DeleteDeviceUseCase
import com.yy.myuko.shared.domain.device.usecase.GetDeviceListUseCase
import com.yy.myuko.shared.domain.device.usecase.RenameDeviceUseCase
import com.yy.myuko.shared.domain.device.usecase.SetPrimaryDeviceUseCase
import com.yy.myuko.shared.domain.profile.usecase.GetUserProfileUseCase
import com.yy.myuko.shared.presentation.screen.auth.SendCodeUiState
import com.yy.myuko.shared.presentation.screen.auth.startSendCodeStateMachine
import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.atomic
import kotlinx.datetime.Clock
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * NetworkFailed always gets the generic network text. Other errors show their own message, unless
 * it is null or blank, in which case the same generic text is used.
 */
internal fun DeviceError.toLoadErrorText(): String {
    if (this is DeviceError.NetworkFailed) return "网络异常，请检查网络后重试"
    return message?.takeIf { it.isNotBlank() } ?: "网络异常，请检查网络后重试"
}

/**
 * Devices are combined with mergeById, keyed on each device's id, while the three counters are
 * replaced outright from info. Every other field, such as isLoading or pending flags, keeps its
 * current value.
 */
internal fun DeviceManageState.withInfo(info: DeviceManageInfo): DeviceManageState =
    copy(
        devices = mergeById(devices, info.devices) { it.id },
        maxDevices = info.maxDevices,
        maxConcurrent = info.maxConcurrent,
        onlineCount = info.onlineCount,
    )

/**
 * 设备管理 ViewModel，基于 [StateMachineMviViewModel]（FlowRedux 状态机）。
 *
 * 缓存策略：deviceLoader = CacheFirstLoader——
 * cachedInitialState 秒开 + 后台刷新。
 */
class DeviceManageViewModel(
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    /** 变更操作的超时（毫秒） */
    private val mutateTimeoutMillis: Long = 30_000L
) : StateMachineMviViewModel<DeviceManageState, Any, DeviceManageEffect>(),
    KoinComponent {

    // Each use case is resolved by Koin inject on first access. The internal ones are visible to
    // module code that receives this view model.
    private val getDeviceListUseCase: GetDeviceListUseCase by inject()
    internal val deleteDeviceUseCase: DeleteDeviceUseCase by inject()
    internal val setPrimaryDeviceUseCase: SetPrimaryDeviceUseCase by inject()
    internal val renameDeviceUseCase: RenameDeviceUseCase by inject()
    private val sendVerifyCodeUseCase: SendVerifyCodeUseCase by inject()
    private val getUserProfileUseCase: GetUserProfileUseCase by inject()

    // 用 getOrNull 懒解析：Koin 中没有对应实例时为 null，
    // ownerKey 随之落到 LoginState.Unknown。
    private val authRepository: AuthRepository? by lazy {
        getKoin().scopeRegistry.rootScope.getOrNull<AuthRepository>()
    }
    private val rawCache: RawResponseCache? by lazy {
        // With no Settings.Factory registered this stays null, and deviceLoader then gets no
        // store.
        getKoin().scopeRegistry.rootScope.getOrNull<Settings.Factory>()
            ?.let { RawResponseCache(it, "rawCacheDeviceManage") }
    }
    // The lambda reads the login state when it is invoked, so the key follows the current account.
    // It falls back to LoginState.Unknown when there is no repository.
    internal val ownerKey: () -> String = CacheFirstLoader.accountOwner { authRepository?.loginState?.value ?: LoginState.Unknown }

    // Built during construction, so rawCache is resolved here. The timeout reuses
    // mutateTimeoutMillis, which is 30000 ms by default.
    internal val deviceLoader: CacheFirstLoader<CachedDeviceManageInfo> = CacheFirstLoader(
        name = "deviceManageList",
        ownerKey = ownerKey,
        store = rawCache?.let {
            // Uses the same "deviceManageList" name as the loader. The serializer is how cached
            // entries are written and read back.
            RawResponseCacheStore(it, "deviceManageList", CachedDeviceManageInfo.serializer())
        },
        refreshPolicy = CacheRefreshPolicy.realtime,
        nowMillis = nowMillis,
        timeoutMillis = mutateTimeoutMillis
    )

    /** 标记加载流程刚完成过一次检查 */
    internal val justCheckedByLoad: AtomicBoolean = atomic(false)

    // The loader is released before the base class clears, while this instance is still intact.
    override fun onCleared() {
        deviceLoader.release()
        super.onCleared()
    }

    // The initial state is computed once, when the machine starts, from whatever the cache holds
    // at that moment.
    override val initialize: FlowReduxStateMachineFactory<DeviceManageState, Any>.() -> Unit = {
        initializeWith { cachedInitialState() }
    }

    /**
     * 缓存命中 → 直接由 cache 还原首态，消除骨架闪现；无缓存 → Loading。
     */
    private fun cachedInitialState(): DeviceManageState {
        val cached = deviceLoader.peek()?.toDomain()
        return if (cached != null) {
            // Setting isLoading to false skips the loading branch. For example, a cache holding 3
            // devices gives a state showing those 3, and idle entry then runs
            // fetchDevices(PageEnter) to check them in the background.
            DeviceManageState(isLoading = false).withInfo(cached)
        } else {
            DeviceManageState()
        }
    }

    /**
     * 后台检查结果为 Updated 时，把新的 [CachedDeviceManageInfo] 折回当前 state（与 [withInfo] 语义一致）；
     * 其他结果不改 state。
     */
    internal fun applyBackgroundCheck(
        state: ChangeableState<DeviceManageState>,
        event: CacheFirstEvent<CachedDeviceManageInfo>
    ): ChangedState<DeviceManageState> = when (event) {
        is CacheFirstEvent.Updated -> state.mutate { withInfo(event.value.toDomain()) }
        else -> state.noChange()
    }

    /**
     * 设备管理 spec。
     */
    override val spec: FlowReduxBuilder<DeviceManageState, Any>.() -> Unit = {
        inState<DeviceManageState> {
            // 加载中：进入即拉数
            condition({ it.isLoading }) {
                // Runs loadDevicesReducer each time the state enters isLoading.
                onEnter { loadDevicesReducer(this@DeviceManageViewModel, this) }
            }
            // 空闲：进入时后台检查，也接住 AppForeground
            condition({ !it.isLoading && !it.isOperating }) {
                onEnter {
                    // A check just made by the load is not repeated; otherwise the list is checked
                    // in the background.
                    if (justCheckedByLoad.getAndSet(false)) noChange()
                    else applyBackgroundCheck(this, fetchDevices(CacheCheckTrigger.PageEnter))
                }
                on<DeviceManageAction.AppForeground> { action ->
                    applyBackgroundCheck(this, fetchDevices(CacheCheckTrigger.Foreground))
                }
            }
            // Refresh is dropped while loading, so a refresh cannot start a second fetch in
            // parallel with the initial load.
            condition({ !it.isLoading }) {
                on<DeviceManageAction.Refresh> { action -> RefreshHandler()(this, action) }
            }
            // 删除
            on<DeviceManageAction.DeleteDevice> { action ->
                // Only asks the screen to confirm; its ConfirmDelete then removes the device.
                if (!snapshot.isOperating) poseEffect(DeviceManageEffect.ShowDeleteConfirm(action.device))
                // The state never changes here. While an operation is running the tap is ignored,
                // and no confirmation is shown.
                noChange()
            }
            on<DeviceManageAction.ConfirmDelete> { action -> ConfirmDeleteHandler()(this, action) }
            // Fires on entering a state where isOperating is true and a device is pending
            // deletion. Both must hold together for the delete to start.
            condition({ it.isOperating && it.pendingDeleteDevice != null }) {
                onEnter { ConfirmDeleteDevice(this@DeviceManageViewModel)(this) }
            }
            // 重命名
            on<DeviceManageAction.Rename> { action -> RenameDevice()(this, action) }
            // Same pattern as delete: the rename runs only when isOperating and pendingRename are
            // both set.
            condition({ it.isOperating && it.pendingRename != null }) {
                onEnter { ConfirmRename(this@DeviceManageViewModel)(this) }
            }
            // 主设备
            on<DeviceManageAction.RequestSetPrimary> { action ->
                RequestSetPrimary(this@DeviceManageViewModel)(this, action)
            }
            on<DeviceManageAction.ConfirmChangePrimary> { action -> ConfirmChangePrimary()(this, action) }
            on<DeviceManageAction.CancelChangePrimary> { action -> cancelChangePrimaryReducer(this, action) }
            on<DeviceManageAction.BindEmailSuccess> { action -> bindEmailSuccessReducer(this, action) }
            on<DeviceManageAction.DismissBindEmail> { action -> dismissBindEmailReducer(this, action) }
            // 邮箱校验
            condition({ it.pendingEmailGate }) {
                // Runs on entering pendingEmailGate, with the view model passed in so the reducer
                // can resolve the email.
                onEnter { resolveEmailGateReducer(this@DeviceManageViewModel, this) }
            }
            on<DeviceManageAction.PrimaryVerifyCodeChanged> { action -> primaryVerifyCodeChangedReducer(this, action) }
            // SendPrimaryVerifyCode is accepted only while the send-code state is Ready. In any
            // other send-code state the sub-machine below owns it.
            condition({ it.sendCodeUiState is SendCodeUiState.Ready }) {
                on<DeviceManageAction.SendPrimaryVerifyCode> { action -> sendPrimaryVerifyCodeReducer(this, action) }
            }
            condition({ it.sendCodeUiState !is SendCodeUiState.Ready }) {
                // The sub-machine reads and writes sendCodeUiState through the two lambdas. Its
                // messages become ShowMessage effects.
                startSendCodeStateMachine(
                    { primaryEmail ?: "" },
                    CodeType.DeviceManage,
                    sendVerifyCodeUseCase,
                    { message, _, _ -> poseEffect(DeviceManageEffect.ShowMessage(message)) },
                    { sendCodeUiState },
                    { copy(sendCodeUiState = it) }
                )
            }
            on<DeviceManageAction.SubmitPrimaryVerifyCode> { action ->
                SubmitPrimaryVerifyCodeHandler(this@DeviceManageViewModel)(this, action)
            }
            // Entering isVerifyingPrimary runs the primary-device submission once per entry.
            condition({ it.isVerifyingPrimary }) {
                onEnter { SubmitPrimaryDeviceHandler(this@DeviceManageViewModel)(this) }
            }
            on<DeviceManageAction.DismissPrimaryVerifyDialog> { action -> DismissPrimaryVerifyDialogHandler()(this, action) }
        }
    }

    /**
     * 设备列表拉取，经 CacheFirstLoader 刷新（缓存 / 后台刷新 / 去重）。
     */
    internal suspend fun fetchDevices(trigger: CacheCheckTrigger): CacheFirstEvent<CachedDeviceManageInfo> =
        deviceLoader.refresh(trigger = trigger) {
            // This block runs only when the loader chooses to fetch. A successful list is
            // converted with toCached so it matches the stored form.
            getDeviceListUseCase()
                .map { infos -> infos.toCached() }
        }

    /**
     * 邮箱脱敏展示：首字符 + "****" + 完整域名。
     * 过短或无 @ 时直接返回原值。
     */
    internal fun maskEmail(email: String): String {
        val at = email.indexOf('@')
        if (at <= 1) return email
        return "${email.first()}****${email.substring(at)}"
    }

    /**
     * 拉当前账号邮箱用于 verify gate；失败返 null。
     */
    internal suspend fun resolveCurrentEmailForGate(): String? =
        getUserProfileUseCase().getOrNull()?.email
}
