package com.yy.myuko.shared.presentation.ad

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import arrow.core.Either
import com.yy.myuko.shared.domain.ad.AdError
import com.yy.myuko.shared.domain.ad.AdRequest
import com.yy.myuko.shared.domain.ad.AdSlot
import com.yy.myuko.shared.domain.ad.AdSuccess
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.ad.isSlotWithheldBy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import org.koin.mp.KoinPlatform

/** The ad gate before playback: shows the pre-roll ad of [request] and reports how it ended. */
interface PreRollAdGate {
    suspend fun request(request: AdRequest): Either<AdError, AdSuccess>
}

/** The app's brand color (ARGB) as last composed, for views drawn outside Compose. */
object AppBrandColorSnapshot {
    @Volatile
    var argb: Int = 0
}

/** Whether the task-reward slot is off: [off] while the delivered slots withhold it or a denial is remembered. */
data class TaskRewardSlotVerdict(val off: Boolean)

/**
 * The task-reward slot is withheld now: the delivered slots withhold it, or [memo] remembers a
 * denial for the current slot config. Either part may be missing (not registered): it then
 * withholds nothing.
 */
fun isTaskRewardWithheldNow(state: AdvertisingState?, memo: TaskRewardSlotMemo?): Boolean =
    state?.isSlotWithheld(AdSlot.TaskReward) == true || memo?.deniedKey?.value != null

/**
 * [isTaskRewardWithheldNow] as it changes. A new slot config delivered to [state] lifts a denial
 * [memo] remembered for an older config.
 */
fun taskRewardWithheldFlow(state: AdvertisingState?, memo: TaskRewardSlotMemo?): Flow<Boolean> {
    val delivered = (state?.deliveredSlots ?: flowOf(null))
        .onEach { slots -> if (slots != null) memo?.reconcile(slots) }
    return combine(delivered, memo?.deniedKey ?: flowOf(null)) { slots, denied ->
        isSlotWithheldBy(slots, AdSlot.TaskReward.code) || denied != null
    }.distinctUntilChanged()
}

@Composable
fun rememberTaskRewardSlotVerdict(): TaskRewardSlotVerdict {
    val (flow, initial) = remember {
        val koin = KoinPlatform.getKoin()
        val state = koin.getOrNull<AdvertisingState>()
        val memo = koin.getOrNull<TaskRewardSlotMemo>()
        taskRewardWithheldFlow(state, memo) to isTaskRewardWithheldNow(state, memo)
    }
    val off = flow.collectAsState(initial).value
    return TaskRewardSlotVerdict(off)
}
