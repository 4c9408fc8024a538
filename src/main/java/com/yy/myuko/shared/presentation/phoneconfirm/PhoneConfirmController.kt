/*
 * Polls the server for pending phone confirmation requests while an external flag stays on, and
 * shows at most one request at a time through the dialog field of state. Login requests are
 * answered with a chosen number, unlock requests go through the injected handler, and any request
 * can be rejected. Every answer or expiry adds the request id to settled, which later polls skip.
 * The busy flag keeps a second tap from starting another answer while one is in flight. Toasts go
 * out on a separate channel.
 */
package com.yy.myuko.shared.presentation.phoneconfirm

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.phoneconfirm.api.PhoneConfirmAnswer
import com.yy.myuko.shared.data.phoneconfirm.api.PhoneConfirmApi
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmRequest
import com.yy.myuko.shared.domain.phoneconfirm.model.PhoneConfirmType
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.presentation.ad.AdTaskOutcome
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.lastOrNull
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update

/**
 * 手机二次验证：应用在前台且已登录时轮询本账号待答的请求，一次展示一条；用户选数字确认登录、
 * 看广告解锁或拒绝后回写答复。
 */
class PhoneConfirmController(
    private val coldLaunchAvailable: () -> Boolean,
    private val isLoggedIn: () -> Boolean,
    private val api: PhoneConfirmApi,
    /** 解锁请求的处理（看广告并回写），返回要提示的文案。 */
    private val handler: suspend (PhoneConfirmRequest) -> String,
    private val taskRewardWithheld: () -> Boolean,
    private val pollIntervalMs: Long = 5_000L,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private val _state = MutableStateFlow(PhoneConfirmUiState())
    val state: StateFlow<PhoneConfirmUiState> = _state.asStateFlow()

    // trySend never suspends; if the buffer is full the toast is dropped. Each toast reaches only
    // one collector of toasts.
    private val toastChannel = Channel<String>(Channel.BUFFERED)
    val toasts: Flow<String> = toastChannel.receiveAsFlow()

    /** 本进程已答复（或已过期）的请求 id，轮询再返回时不再展示。 */
    private val settled = mutableSetOf<String>()

    /** 每次 [active] 为 true 时轮询，转为 false 时停下；功能关闭时不轮询。 */
    suspend fun run(active: Flow<Boolean>) {
        // collectLatest cancels the running loop when a new value arrives, so emitting true and
        // then false stops polling inside delay. The coldLaunchAvailable check runs again on each
        // new true.
        active.distinctUntilChanged().collectLatest { on ->
            if (!on || !coldLaunchAvailable()) return@collectLatest
            // The loop only ends through cancellation: a new value of active, or cancellation of
            // the caller's coroutine.
            while (true) {
                poll()
                delay(pollIntervalMs)
            }
        }
    }

    private suspend fun poll() {
        // While a dialog is shown, poll only checks its expiry and does not fetch.
        val shown = _state.value.dialog
        if (shown != null) {
            // 展示中的请求到期即收起。
            val expiresAt = shown.expiresAtMillis
            // A null expiry never expires. The comparison is inclusive, so expiresAt 1000 with now
            // 1000 closes the dialog.
            if (expiresAt != null && expiresAt <= nowMillis()) {
                settled += shown.requestId
                _state.update { it.copy(dialog = null) }
                toastChannel.trySend("请求已过期")
            }
            return
        }
        if (!isLoggedIn()) return
        // A failed fetch is only logged and the state is left as it is. On success, the first
        // request that is not settled and whose expiry is strictly after now is shown. This
        // matches the inclusive expiry check above.
        api.pending().fold(
            ifLeft = { log.w { "phone.confirm.pending failed: $it" } },
            ifRight = { list ->
                val now = nowMillis()
                val next = list.firstOrNull { request ->
                    request.requestId !in settled && (request.expiresAtMillis?.let { it > now } ?: true)
                }
                if (next != null) _state.update { it.copy(dialog = next) }
            },
        )
    }

    /** 解锁请求的「看广告解锁」。激励任务被暂扣时直接拒绝该请求。 */
    suspend fun acceptUnlock() {
        // Only Unlock requests qualify. Login requests go through chooseNumber.
        val request = _state.value.dialog?.takeIf { it.type == PhoneConfirmType.Unlock } ?: return
        if (_state.value.busy) return
        // answer settles the request before the network call, so the dialog closes even if the
        // reply fails.
        if (taskRewardWithheld()) {
            answer(request, accept = false)
            toastChannel.trySend("这个功能暂未开放")
            return
        }
        // The finally block clears busy even if handler throws or is cancelled. In that case
        // settle is skipped and the dialog stays open.
        _state.update { it.copy(busy = true) }
        try {
            val message = handler(request)
            settle(request)
            toastChannel.trySend(message)
        } finally {
            _state.update { it.copy(busy = false) }
        }
    }

    /** 登录请求选中数字：回写确认；失败时保留弹窗可再选。 */
    suspend fun chooseNumber(choice: Int) {
        val request = _state.value.dialog?.takeIf { it.type == PhoneConfirmType.Login } ?: return
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        try {
            // On a network failure the request is not settled, so the dialog stays and another
            // number can be picked. On any server reply it is settled, whether or not the reply
            // reports success.
            api.answer(PhoneConfirmAnswer(requestId = request.requestId, accept = true, choice = choice)).fold(
                ifLeft = { toastChannel.trySend("网络异常，请稍后再试") },
                ifRight = { data ->
                    settle(request)
                    toastChannel.trySend(if (data.success) "已确认登录" else data.message.ifBlank { "数字不正确，请重新登录" })
                },
            )
        } finally {
            _state.update { it.copy(busy = false) }
        }
    }

    /** 拒绝当前请求；回写失败也收起弹窗。 */
    suspend fun rejectPhoneConfirm() {
        // Works for either request type.
        val request = _state.value.dialog ?: return
        if (_state.value.busy) return
        answer(request, accept = false)
    }

    private suspend fun answer(request: PhoneConfirmRequest, accept: Boolean) {
        // Settling first means the id is never shown again, even when the reply below fails. That
        // failure is only logged.
        settle(request)
        api.answer(PhoneConfirmAnswer(requestId = request.requestId, accept = accept))
            .onLeft { log.w { "phone.confirm.answer failed: $it" } }
    }

    private fun settle(request: PhoneConfirmRequest) {
        settled += request.requestId
        // The dialog is cleared only if it still shows this same request, so a newer dialog is not
        // removed.
        _state.update { if (it.dialog?.requestId == request.requestId) it.copy(dialog = null) else it }
    }

    private companion object {
        val log = logger("PhoneConfirm")
    }
}

/**
 * 解锁请求：看一次激励广告，凭奖励 nonce 回写同意；返回要提示的文案。
 */
suspend fun PhoneConfirmApi.exchange(request: PhoneConfirmRequest, runner: AdTaskRewardRunner): String {
    val code = AdTaskCode.PcScanAdUnlock
    // lastOrNull takes the runner's final outcome. An empty flow gives null and falls to the else
    // branch.
    return when (val outcome = runner.run(code).lastOrNull()) {
        is AdTaskOutcome.Watched -> answer(
            PhoneConfirmAnswer(requestId = request.requestId, accept = true, rewardNonce = outcome.nonce, taskCode = code.code),
        ).fold(
            ifLeft = { "网络异常，电脑端未解锁" },
            ifRight = { if (it.success) "已为电脑端解锁" else it.message.ifBlank { "解锁失败，请稍后再试" } },
        )
        is AdTaskOutcome.Failed -> outcome.message
        AdTaskOutcome.Abandoned -> "未看完广告，电脑端未解锁"
        else -> "解锁失败，请稍后再试"
    }
}
