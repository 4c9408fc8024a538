/*
 * Drives the card redeem screen as a FlowRedux state machine whose single CardRedeemState holds
 * the card id, password, looked-up info, a UI phase, the last error and whether confirming is
 * allowed. User actions only switch the UI phase. The condition blocks react when the phase
 * becomes QueryingInfo, Redeeming or a cooldown: they call the use cases, post toast or navigation
 * effects and mutate the state back to Idle. Failures from either call go through processLeft,
 * which may start the cooldown block.
 */
package com.yy.myuko.shared.presentation.screen.cardredeem

import arrow.core.Either
import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.freeletics.flowredux2.ExecutionPolicy.CancelPrevious
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import com.yy.myuko.shared.data.cardredeem.error.CardRedeemError
import com.yy.myuko.shared.data.cardredeem.error.CardRedeemError.RateLimitError
import com.yy.myuko.shared.domain.cardredeem.usecase.CardRedeemUseCase
import com.yy.myuko.shared.domain.membership.usecase.RefreshMembershipUseCase
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemAction.Back
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemAction.CardIdChanged
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemAction.CardPasswordChanged
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemAction.ConfirmRedeem
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemAction.DismissConfirmDialog
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemAction.QueryInfo
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemEffect.NavigateBack
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemEffect.ShowToast
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemUiState.Idle
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemUiState.QueryingInfo
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemUiState.Redeeming
import com.yy.myuko.shared.presentation.screen.cardredeem.CardRedeemUiState.UnableToSubmit
import java.util.concurrent.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * By default the state machine starts from a default CardRedeemState; a caller can pass a
 * different factory setup.
 */
class CardRedeemViewModel(
  override val initialize: (FlowReduxStateMachineFactory<CardRedeemState, CardRedeemAction>) -> Unit = {
    it.initializeWith { CardRedeemState() }
  },
): StateMachineMviViewModel<CardRedeemState, CardRedeemAction, CardRedeemEffect>(), KoinComponent {

  private val cardRedeemUseCase by inject<CardRedeemUseCase>()

  private val refreshMembership by inject<RefreshMembershipUseCase>()

  private val log = logger("CardRedeemViewModel")

  override val spec: FlowReduxBuilder<CardRedeemState, CardRedeemAction>
    .() -> Unit = {

    inState<CardRedeemState> {
      // Repeating the same id returns noChange, so an already fetched cardRedeemInfo and confirm flag
      // survive; a new id clears them, so a fresh query is needed before confirming.
      on<CardIdChanged>(CancelPrevious) { action ->
        if (action.cardId == snapshot.cardId) {
          noChange()
        } else {
          mutate { copy(cardId = action.cardId, cardRedeemInfo = null, cardRedeemUiState = Idle, showConfirmDialog = false) }
        }
      }

      on<CardPasswordChanged>(CancelPrevious) { action ->
        if (action.cardPassword == snapshot.cardPassword) {
          noChange()
        } else {
          mutate { copy(cardPassword = action.cardPassword, cardRedeemInfo = null, cardRedeemUiState = Idle, showConfirmDialog = false) }
        }
      }

      on<QueryInfo>(CancelPrevious) { _ ->
        mutate { copy(cardRedeemUiState = QueryingInfo, showConfirmDialog = false) }
      }

      on<DismissConfirmDialog>(CancelPrevious) { _ ->
        mutate { copy(showConfirmDialog = false) }
      }

      on<ConfirmRedeem>(CancelPrevious) { _ ->
        mutate { copy(cardRedeemUiState = Redeeming, showConfirmDialog = false) }
      }

      // The onEnter body runs each time the phase becomes QueryingInfo; if an action moves the
      // phase elsewhere first, the running lookup is cancelled along with the block.
      condition({ it.cardRedeemUiState == QueryingInfo }) {
        onEnter {
          // Only the password is sent; the card id held in state is not passed to the lookup.
          when (val queryInfoResult = cardRedeemUseCase.queryInfo(snapshot.cardPassword, null)) {
            is Either.Left -> processLeft(queryInfoResult.value)
            is Either.Right -> queryInfoResult.value.also {
              poseEffect(
                when (it.status) {
                  1 -> ShowToast("卡密查询成功，请确认兑换", true)
                  2 -> ShowToast("该卡密已被核销，无法重复使用", false)
                  3 -> ShowToast("该卡密已过期，请索取最新卡密", false)
                  4 -> ShowToast("该卡密已被冻结或无法使用", false)
                  else -> ShowToast("卡密状态异常，请稍后再试", false)
                }
              )
            }.let { info ->
              mutate {
                // showConfirmDialog is true only for status 1; for example, status 2 shows the
                // already-used toast and leaves confirming off.
                copy(cardRedeemInfo = info, cardRedeemUiState = Idle, cardRedeemError = null, showConfirmDialog = info.status == 1)
              }
            }
          }
        }
      }

      condition({ it.cardRedeemUiState == Redeeming }) {
        onEnter {
          // The redeem call takes the same password-only input as the lookup.
          when (val cardRedeemResult = cardRedeemUseCase.invoke(snapshot.cardPassword, null)) {
            is Either.Left -> processLeft(cardRedeemResult.value)
            is Either.Right -> cardRedeemResult.value.also {
              // The order matters: toast, then the membership refresh bounded by its timeout, then
              // a half-second pause, then NavigateBack, and only after that is the state reset.
              poseEffect(ShowToast(it.message, true))
              // 兑换成功后先刷新会员身份，短暂停留后返回上一页
              refreshMembershipAfterRedeem()
              delay(0.5.seconds)
              poseEffect(NavigateBack)
            }.let {
              mutate {
                copy(cardRedeemInfo = null, cardRedeemUiState = Idle, cardRedeemError = null, showConfirmDialog = false)
              }
            }
          }
        }
      }

      // 限流或暂不可提交时，等待冷却时长后恢复 Idle
      condition({ it.cardRedeemUiState is UnableToSubmit || it.cardRedeemError is RateLimitError }) {
        // When the phase is UnableToSubmit, its timeout wins. processLeft always sets
        // UnableToSubmit() for a RateLimitError, so the wait is that phase's default timeout, and
        // error.duration is used only when the phase is something else.
        onEnter {
          val delayDuration = when (val uiState = snapshot.cardRedeemUiState) {
            is UnableToSubmit -> uiState.timeout
            else -> when (val error = snapshot.cardRedeemError) {
              is RateLimitError -> error.duration
              else -> return@onEnter noChange()
            }
          }
          delay(delayDuration)
          // Clearing both the phase and the error makes the condition false, so the cooldown does
          // not start again.
          mutate {
            copy(cardRedeemUiState = Idle, cardRedeemError = null, showConfirmDialog = false)
          }
        }
      }

      on<Back>(CancelPrevious) { _ ->
        poseEffect(NavigateBack)
        // Back only emits navigation and leaves the state untouched.
        noChange()
      }
    }
  }

  // This is the shared failure path for lookup and redeem. It always toasts the error message and
  // stores the error. Only a RateLimitError enters UnableToSubmit, which triggers the cooldown
  // block; other errors return straight to Idle.
  private fun ChangeableState<CardRedeemState>.processLeft(e: CardRedeemError): ChangedState<CardRedeemState> {
    poseEffect(ShowToast(e.msg, false))
    return when (e) {
      is RateLimitError -> mutate { copy(cardRedeemUiState = UnableToSubmit(), cardRedeemError = e, showConfirmDialog = false) }
      else -> mutate { copy(cardRedeemUiState = Idle, cardRedeemError = e, showConfirmDialog = false) }
    }
  }

  /**
   * 卡密兑换成功后的会员身份刷新。
   *
   * 使用至多 [MEMBERSHIP_REFRESH_TIMEOUT] 的超时围栏 + 忽略异常（best-effort）。
   *
   * 取消异常必须向上抛出（结构化并发要求），普通异常降级为 Warn 日志。
   */
  private suspend fun refreshMembershipAfterRedeem() {
    try {
      val refreshResult = withTimeoutOrNull(MEMBERSHIP_REFRESH_TIMEOUT) {
        refreshMembership.invoke()
        true
      }
      // A null result means the timeout elapsed before the refresh returned; navigation still goes
      // ahead.
      if (refreshResult == null) {
        log.w { "卡密兑换成功后刷新会员身份超过 $MEMBERSHIP_REFRESH_TIMEOUT 未返回，先返回上一页" }
      }
    } catch (e: CancellationException) {
      // Rethrown so that cancelling the redeem block also stops the refresh, instead of being
      // logged as an ordinary failure.
      throw e
    } catch (e: Exception) {
      log.w { "卡密兑换成功后刷新会员身份异常(${e.message})，不阻断返回，等待自然刷新面收敛" }
    }
  }

  private companion object {
    /** 兑换成功后刷新会员身份的最长等待。 */
    val MEMBERSHIP_REFRESH_TIMEOUT = 3.seconds
  }
}
