/*
 * Manages optimistic like and unlike for danmaku on a DanmakuState, with each change stored in
 * likeMarks under an account-and-danmaku key. beginDanmakuLike writes an optimistic in-flight mark
 * that carries a rollback snapshot, and finishDanmakuLike either keeps that mark or restores the
 * snapshot. runDanmakuLike runs a request in this order: checks, registering the fence,
 * dispatching started, the toggle, and dispatching finished. The other functions turn marks into
 * per-danmaku UI state, labels and click rules, and sort errors by whether the server may have
 * applied the request anyway.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

import arrow.core.Either
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.presentation.common.ToggleOutcome
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.formatInteractionCount
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.presentation.screen.episode.statemachine.danmaku.DanmakuState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

fun DanmakuState.beginDanmakuLike(
    danmakuId: String,
    accountId: String,
    like: Boolean,
): DanmakuState {
    // A start for an account other than the active session is ignored, so a late action after an
    // account switch cannot add marks.
    if (accountSession.accountId != accountId) return this
    if (danmakuLikeDecision(danmakuId, like) != DanmakuLikeDecision.Allowed) return this
    val model = danmakuList.first { it.id == danmakuId }
    val key = DanmakuLikeKey(accountId = accountId, danmakuId = danmakuId)
    val previousMark = likeMarks[key]
    // When a request is already in flight, its rollback is reused so that it always points at the
    // last confirmed state and never at another optimistic value.
    val temporaryRollback = if (previousMark?.inFlight == true) previousMark.rollback else previousMark
    val currentLikes = temporaryRollback?.likes ?: model.likes.coerceAtLeast(0)
    val currentLiked = temporaryRollback?.liked ?: (model.liked == true)
    // Example: confirmed 5 likes and not liked, like=true gives 6; confirmed 0 likes and liked,
    // like=false gives 0 because the count is clamped.
    val optimisticLikes = when {
        like == currentLiked -> currentLikes
        like -> currentLikes + 1
        else -> (currentLikes - 1).coerceAtLeast(0)
    }
    val nextMark = DanmakuLikeMark(
        likes = optimisticLikes,
        liked = like,
        inFlight = true,
        rollback = temporaryRollback,
    )
    return copy(likeMarks = likeMarks + (key to nextMark))
}

/**
 * Marks for other accounts stay in likeMarks but are left out here, so the result only reflects
 * the active account, keyed by danmaku id.
 */
fun DanmakuState.computeDanmakuLikeUiStates(): Map<String, DanmakuLikeUiState> {
    if (likeMarks.isEmpty()) return emptyMap()
    val activeAccountId = accountSession.accountId
    return buildMap {
        likeMarks.forEach { (key, mark) ->
            if (key.accountId != activeAccountId) return@forEach
            put(
                key.danmakuId,
                DanmakuLikeUiState(
                    likes = mark.likes,
                    liked = mark.liked,
                    inFlight = mark.inFlight,
                ),
            )
        }
    }
}

/**
 * The checks run in order: a missing danmaku, then the user's own danmaku, then the current liked
 * state, which is taken from the mark if there is one and otherwise from the model.
 */
fun DanmakuState.danmakuLikeDecision(
    danmakuId: String,
    like: Boolean,
): DanmakuLikeDecision {
    val model = danmakuList.firstOrNull { it.id == danmakuId }
        ?: return DanmakuLikeDecision.NotFound
    if (model.isSelf) return DanmakuLikeDecision.Self
    val key = DanmakuLikeKey(
        accountId = accountSession.accountId,
        danmakuId = danmakuId,
    )
    // A mark wins over the model even while it is in flight, so a second tap in the same direction
    // gives AlreadyLiked or NotLiked.
    val liked = likeMarks[key]?.liked ?: (model.liked == true)
    return when {
        like && liked -> DanmakuLikeDecision.AlreadyLiked
        !like && !liked -> DanmakuLikeDecision.NotLiked
        else -> DanmakuLikeDecision.Allowed
    }
}

fun danmakuLikeDescription(
    state: DanmakuLikeUiState,
): String {
    // Negative counts show as 0; a liked danmaku always shows its count, even when it is 0.
    val count = state.likes.coerceAtLeast(0)
    return when {
        state.liked -> "已赞 $count"
        count == 0 -> "点赞"
        else -> "点赞 $count"
    }
}

fun danmakuLikeLabel(
    state: DanmakuLikeUiState,
): String {
    val count = state.likes.coerceAtLeast(0)
    // A count of zero gives an empty label rather than a formatted "0".
    return if (count == 0) "" else formatInteractionCount(count)
}

/**
 * Here like acts as the success flag: true commits the optimistic mark and drops its rollback, and
 * false restores the snapshot taken when the request began.
 */
fun DanmakuState.finishDanmakuLike(
    danmakuId: String,
    accountId: String,
    like: Boolean,
): DanmakuState {
    val key = DanmakuLikeKey(accountId, danmakuId)
    val mark = likeMarks[key] ?: return this
    // A mark that is not in flight has already been settled, so a repeated finish changes nothing.
    if (!mark.inFlight) return this
    return if (like) {
        copy(
            likeMarks = likeMarks + (
                key to mark.copy(
                    inFlight = false,
                    rollback = null,
                )
                ),
        )
    } else {
        // A null rollback means there was no mark before the request, so the key is removed and
        // the UI falls back to the model's own values.
        copy(
            likeMarks = mark.rollback
                ?.let { likeMarks + (key to it) }
                ?: (likeMarks - key),
        )
    }
}

/**
 * A danmaku the user has already liked is clickable only when unliking is allowed; a pending
 * request always blocks clicks.
 */
fun isDanmakuLikeClickable(
    pending: Boolean,
    state: DanmakuLikeUiState,
    canUnlike: Boolean,
): Boolean =
    !pending && (!state.liked || canUnlike)

/**
 * 当前点赞主体上是否可取消赞：debug 桩模式开启时总可取消，否则需已登录。
 */
fun isDanmakuUnlikeAvailable(
    loggedIn: Boolean = true,
    mockMode: () -> DanmakuLikeMockDebug.Mode? = DanmakuLikeMockDebug::currentMode,
): Boolean = loggedIn || mockMode() != null

/**
 * 点赞 / 取消赞请求失败后，远端是否可能已经接受：加载失败、超时、序列化错误，
 * 或非业务码的 408 / 5xx 响应。
 */
internal fun DanmakuError.isLikeResultUncertain(): Boolean =
    when (this) {
        is DanmakuError.LoadFailed -> true
        is DanmakuError.Generic -> when (val err = error) {
            GenericError.Network.Timeout,
            GenericError.Serialization,
            -> true
            is GenericError.Network.Http -> {
                // 408 and the whole range 500 to 599 count as uncertain only when the response
                // carries no server business code; for example, 404 is treated as a definite
                // failure.
                !err.serverBusinessCode && (err.code == 408 || err.code in 500..599)
            }
            else -> false
        }
        else -> false
    }

/**
 * 将可空的点赞 UI 状态归一：缺失时回落到弹幕自身的点赞数与点赞态。
 */
fun resolveDanmakuLikeUiState(
    model: DanmakuUiModel,
    state: DanmakuLikeUiState?,
): DanmakuLikeUiState =
    state ?: DanmakuLikeUiState(likes = model.likes.coerceAtLeast(0), liked = model.liked == true)

/**
 * 弹幕点赞 / 取消点赞：前置校验不通过时直接返回 `Skipped`；否则登记 fence、派发 started，
 * 再经 `toggle.set` 执行切换。set 返回 null 视为已有在途请求；仍有待决请求时不派发 finished，
 * 否则按结果是否为 RolledBack 派发 finished。取消时若尚未完成，在 NonCancellable 下派发
 * finished(false) 后重抛。fence 在所有路径上都会释放。
 */
suspend fun runDanmakuLike(
    state: DanmakuState,
    danmakuId: String,
    like: Boolean,
    canUnlike: Boolean,
    gate: DanmakuLikeInFlightGate,
    dispatch: suspend (EpisodeAction) -> Unit,
    toggleRequest: suspend (
        danmakuId: String, like: Boolean,
    ) -> Either<DanmakuError, Unit>,
): DanmakuLikeOutcome {
    // These checks return before the fence is registered and before the try block, so skipped
    // calls never touch the gate.
    if (!like && !canUnlike) return DanmakuLikeOutcome.Skipped(DanmakuLikeDecision.UnlikeUnavailable)
    val precheck = state.danmakuLikeDecision(danmakuId, like)
    if (precheck != DanmakuLikeDecision.Allowed) return DanmakuLikeOutcome.Skipped(precheck)
    val accountId = state.accountSession.accountId
    val fenceKey = DanmakuLikeKey(accountId = accountId, danmakuId = danmakuId)
    // `previousLiked` 为当前生效的点赞态；`confirmedLiked` 在途时取回滚目标的点赞态，否则取当前点赞态。
    val targetModel = state.danmakuList.first { it.id == danmakuId }
    val targetMark = state.likeMarks[fenceKey]
    val previousLiked = targetMark?.liked ?: (targetModel.liked == true)
    // Example: an in-flight mark whose rollback is null falls back to model.liked, which may
    // itself be null.
    val confirmedLiked =
        targetMark?.let { if (it.inFlight) it.rollback?.liked ?: targetModel.liked else it.liked }
            ?: targetModel.liked
    // Registration happens before the try block, so the release in finally pairs with it on every
    // path that enters the block.
    gate.register(fenceKey, toggleRequest)
    var completed = false
    try {
        dispatch(
            EpisodeAction.InternalDanmakuLikeStarted(
                danmakuId = danmakuId,
                accountId = accountId,
                like = like,
            ),
        )
        // A null result from set returns Skipped(InFlight) from inside the try block, so the fence
        // is still released.
        val toggleOutcome = gate.toggle.set(
            key = fenceKey,
            like = like,
            previousLiked = previousLiked,
            confirmedLiked = confirmedLiked,
            applyOptimistic = { },
            applyConfirmation = { },
        )
            ?: return DanmakuLikeOutcome.Skipped(DanmakuLikeDecision.InFlight)
        // 仍有待决请求时不派发 finished
        if (!gate.toggle.isPending(fenceKey)) {
            // Both Settled and Unreconciled count as success here; only RolledBack reports
            // failure.
            dispatch(
                EpisodeAction.InternalDanmakuLikeFinished(
                    danmakuId = danmakuId,
                    accountId = accountId,
                    succeeded = toggleOutcome !is ToggleOutcome.RolledBack,
                ),
            )
        }
        // This flag is set only after finished has been dispatched, so a cancellation that comes
        // later does not dispatch it a second time.
        completed = true
        return when (toggleOutcome) {
            is ToggleOutcome.Settled ->
                if (toggleOutcome.sent) {
                    DanmakuLikeOutcome.Succeeded(toggleOutcome.value)
                } else {
                    DanmakuLikeOutcome.Skipped(DanmakuLikeDecision.InFlight)
                }

            is ToggleOutcome.RolledBack -> DanmakuLikeOutcome.Failed(toggleOutcome.error)
            is ToggleOutcome.Unreconciled -> DanmakuLikeOutcome.Skipped(DanmakuLikeDecision.Unconfirmed)
        }
    } catch (e: CancellationException) {
        // 未完成即被取消：在 NonCancellable 下补发 finished(false) 后重抛
        if (!completed) {
            // NonCancellable lets this suspending dispatch run even though the coroutine is
            // already cancelled.
            withContext(NonCancellable) {
                dispatch(
                    EpisodeAction.InternalDanmakuLikeFinished(
                        danmakuId = danmakuId,
                        accountId = accountId,
                        succeeded = false,
                    ),
                )
            }
        }
        throw e
    } finally {
        // The fence is released on success, on early return, on failure and on cancellation alike.
        gate.release(fenceKey)
    }
}

/**
 * 成功结果对应的提示文案；其余结果返回 null。
 */
fun DanmakuLikeOutcome.successTipOrNull(): String? =
    when {
        // For a Succeeded outcome, like=true gives the liked tip and like=false gives the unliked
        // tip.
        this is DanmakuLikeOutcome.Succeeded && like -> "已点赞"
        this is DanmakuLikeOutcome.Succeeded -> "已取消点赞"
        else -> null
    }
