package com.yy.myuko.shared.presentation.screen.episode.statemachine

import com.freeletics.flowredux2.ExecutionPolicy
import com.freeletics.flowredux2.InStateBuilder
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.isDetailLowerHalfLoadFailed
import com.yy.myuko.shared.presentation.screen.episode.isRemoteUpgradeReloadAllowed
import com.yy.myuko.shared.presentation.screen.episode.season.SEASON_ISOLATION_ENABLED
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.transformLatest

/**
 * [installRecommendationsLoad] — загрузка блока «Похожее».
 *
 * Загрузка при входе в стейт (при [refetchOnSeasonSwitch] — заново при смене videoId),
 * apply/failed результата загрузки, retry после сбоя (авто-retry ОДИН раз + retry
 * при возврате на экран, на передний план и в online).
 * [loadRecommendations] — suspend-лямбда загрузки; [isOnlineNow] — синхронное
 * текущее значение online, а [appForeground]/[isOnline] — платформенные Flow.
 */
internal fun InStateBuilder<EpisodeState.Active, EpisodeState, EpisodeAction>.installRecommendationsLoad(
    loadRecommendations: suspend (videoId: String) -> Unit,
    refetchOnSeasonSwitch: Boolean = SEASON_ISOLATION_ENABLED,
    isOnlineNow: () -> Boolean = { true },
    appForeground: Flow<Boolean> = emptyFlow(),
    recommendationsRetryDelayMs: Long = 2000L,
    dispatchAction: (EpisodeAction) -> Unit = {},
    isOnline: Flow<Boolean> = emptyFlow(),
    onlineSettleMs: Long = 800L,
) {
    // refetchOnSeasonSwitch-ветка = загрузка заново на каждую смену videoId.
    // Иначе — загрузка при входе в стейт.
    if (refetchOnSeasonSwitch) {
        // Restarts the inner block on every videoId change, so the enter effect runs again for the
        // new id.
        untilIdentityChanges({ it.videoId }) {
            onEnterEffect {
                // A non-empty list, e.g. from the seed, skips the network call.
                if (snapshot.recommendations.isEmpty()) {
                    loadRecommendations(snapshot.videoId)
                }
            }
        }
    } else {
        onEnterEffect {
            if (snapshot.recommendations.isEmpty()) {
                loadRecommendations(snapshot.videoId)
            }
        }
    }
    on<EpisodeAction.SetRecommendations>(ExecutionPolicy.CancelPrevious) { action ->
        mutate {
            // Результат для другого фильма (videoId уже сменился) не применяется.
            if (refetchOnSeasonSwitch && this.videoId != action.videoId) {
                this
            } else {
                // Resetting recommendationsAutoRetried gives a later failure its own auto-retry.
                copy(
                    recommendations = action.films,
                    recommendationsLoaded = true,
                    recommendationsLoadFailed = false,
                    recommendationsAutoRetried = false,
                )
            }
        }
    }
    // Исход загрузки похожих — сбой. Сбой для другого фильма не помечается.
    on<EpisodeAction.RecommendationsLoadFailed>(ExecutionPolicy.CancelPrevious) { action ->
        mutate {
            if (refetchOnSeasonSwitch && this.videoId != action.videoId) {
                this
            } else {
                // loaded is true on failure too, so it means "finished" and not "succeeded".
                copy(recommendationsLoaded = true, recommendationsLoadFailed = true)
            }
        }
    }
    // Retry (гейт — только после сбоя без похожих).
    on<EpisodeAction.RetryRecommendations>(ExecutionPolicy.CancelPrevious) { mutate { recommendationsRetrying() } }
    // Перезагрузка страницы (重试, апгрейд офлайн-страницы) грузит похожие заново: тот же переход.
    on<EpisodeAction.RecommendationsReloading>(ExecutionPolicy.CancelPrevious) { mutate { recommendationsRetrying() } }
    onActionEffect<EpisodeAction.RetryRecommendations>(ExecutionPolicy.CancelPrevious) {
        if (snapshot.recommendations.isEmpty()) {
            loadRecommendations(snapshot.videoId)
        }
    }
    // Один авто-retry через recommendationsRetryDelayMs (retry-запрос — EpisodeAction).
    condition({ it.recommendationsLoadFailed && !it.recommendationsAutoRetried && it.recommendations.isEmpty() }) {
        // Arms once per failure. RetryRecommendations sets recommendationsAutoRetried, so a second
        // failure does not re-enter here. Leaving the condition (list arrives, flag flips) cancels
        // the pending delay.
        onEnterEffect {
            delay(recommendationsRetryDelayMs)
            if (isOnlineNow()) {
                // When offline, nothing is dispatched and this branch does not re-arm itself. The
                // connectivity and foreground triggers cover that case.
                dispatchAction(EpisodeAction.RetryRecommendations(auto = true))
            }
        }
    }

    // Возврат на экран (active=true) после сбоя загрузки похожих → retry-запрос.
    onActionEffect<EpisodeAction.ChangeScreenActive>(ExecutionPolicy.CancelPrevious) { action ->
        if (action.active && snapshot.recommendationsLoadFailed) {
            // No emptiness check here. The reducer gate on RetryRecommendations decides whether
            // the state changes.
            dispatchAction(EpisodeAction.RetryRecommendations(auto = true))
        }
    }

    // Возврат приложения на передний план (первое значение пропускается) → retry-запрос.
    condition({ it.recommendationsLoadFailed && it.isScreenActive && it.recommendations.isEmpty() }) {
        // distinctUntilChanged drops repeated values and drop(1) skips the first one after
        // collection starts, so only a later change to true triggers a retry.
        collectWhileInStateEffect(appForeground.distinctUntilChanged().drop(1).filter { it }) {
            dispatchAction(EpisodeAction.RetryRecommendations(auto = true))
        }
    }

    // Connectivity: запоминаем, что был offline, чтобы переход offline→online дал еще попытку.
    val offlineSeen = MutableStateFlow(false)
    // Collected for the whole state, outside the failure condition below, so an offline period
    // before the failure still permits the offline→online retry.
    collectWhileInStateEffect(isOnline) { online -> if (!online) offlineSeen.value = true }
    // distinctUntilChanged + transformLatest: online ждет onlineSettleMs, флаппинг внутри окна отменяет ожидание.
    condition({ it.recommendationsLoadFailed && it.isScreenActive && it.recommendations.isEmpty() && !it.isDetailLowerHalfLoadFailed && !it.isRemoteUpgradeReloadAllowed }) {
        collectWhileInStateEffect(
            isOnline.distinctUntilChanged().transformLatest { online ->
                if (online && offlineSeen.value) {
                    // transformLatest cancels this wait when a new value arrives: online at 0 ms
                    // and offline at 300 ms gives no retry, while staying online gives one retry
                    // at 800 ms.
                    delay(onlineSettleMs)
                    offlineSeen.value = false
                    emit(Unit)
                }
            }
        ) {
            dispatchAction(EpisodeAction.RetryRecommendations(auto = true))
        }
    }
}

private fun EpisodeState.Active.recommendationsRetrying(): EpisodeState.Active =
    if (recommendationsLoadFailed && recommendations.isEmpty()) {
        // Clearing recommendationsLoadFailed exits every failure condition, which stops
        // their collectors until a new failure.
        copy(
            recommendationsLoaded = false,
            recommendationsLoadFailed = false,
            recommendationsAutoRetried = true,
        )
    } else {
        this
    }

/**
 * [withRecommendationsSeed] — pure seed начального стейта: непустой список
 * сразу кладется в recommendations и помечается загруженным, так что
 * enterEffect увидит непустой список и сеть не дернет.
 */
internal fun EpisodeState.Active.withRecommendationsSeed(seedRecommendations: List<FilmUiModel>?): EpisodeState.Active =
    if (!seedRecommendations.isNullOrEmpty()) copy(recommendations = seedRecommendations, recommendationsLoaded = true) else this
