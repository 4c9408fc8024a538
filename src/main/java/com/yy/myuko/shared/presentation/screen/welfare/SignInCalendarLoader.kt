package com.yy.myuko.shared.presentation.screen.welfare

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.datetime.LocalDate

// ── Calendar request execution ────────────────────────────────────────────────

/**
 * Fetches the sign-in reward preview calendar.
 *
 * - On success the cache owner key and date are recorded and the fresh calendar is merged with
 *   the preserved sign-in state.
 * - Preview failures leave [WelfareState.isSignInFromCache] as a stale marker when there is no
 *   calendar yet or the current one already came from cache.
 * - The response is only applied if the coroutine is still active and the same owner request is
 *   still current.
 */
internal suspend fun WelfareViewModel.loadSignInCalendar(
    requestOwnerKey: String,
    requestDate: LocalDate,
) {
    val result = getSignInRewardPreviewUseCase()
    // The use case call suspends, so the coroutine may have been cancelled meanwhile. A cancelled
    // load drops its result without touching state.
    if (!currentCoroutineContext().isActive) return
    // A newer request for another owner or date may have started meanwhile. Only the current
    // request may write state or the cache owner key and date.
    if (!isCurrentSignInCalendarRequest(requestOwnerKey, requestDate)) return

    result.fold(
        ifLeft = { error ->
            log.i { "signin_preview failed error=$error" }
            updateState {
                // The calendar stays flagged as from cache when none is shown yet or the shown one
                // is already cached. A calendar that was fresh stays marked fresh after a failed
                // refresh.
                it.copy(
                    signInCalendarRequesting = false,
                    isSignInFromCache = it.calendar == null || it.isSignInFromCache
                )
            }
        },
        ifRight = { fresh ->
            signInCalendarCacheOwnerKey = requestOwnerKey
            signInCalendarCacheDate = requestDate
            updateState {
                // Merge with the preserved sign-in state so a fresh preview does not
                // overwrite a sign-in that is already reflected locally.
                val finalMerged = fresh.mergeWithSignInState(
                    preservedCalendar = it.calendar,
                    preservedTodaySigned = it.todaySigned,
                    preservedContinuousSignDays = it.continuousSignDays
                )
                // todaySigned and continuousSignDays come from the merged calendar, so the
                // top-level fields always match it.
                it.copy(
                    calendar = finalMerged,
                    signInCalendarRequesting = false,
                    isSignInFromCache = false,
                    todaySigned = finalMerged.todaySigned,
                    continuousSignDays = finalMerged.continuousSignDays,
                    calendarLoaded = true,
                    signInGuestPending = false,
                )
            }
        }
    )
}
