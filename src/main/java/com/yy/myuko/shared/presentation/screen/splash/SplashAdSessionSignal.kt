/*
 * Tracks whether the splash ad requested in this launch is still the ad on screen.
 * SplashAdSessionSignal holds the published splash request id. rememberSplashAdStillOnScreen
 * combines that id with the overlay's on-screen id, which it gets from Koin, through
 * splashAdStillOnScreenFlow. It seeds collection with the current values of both.
 * LogNoticeHeldBySplashAd logs when that held state turns on, and logs once more when it later
 * turns off.
 */
package com.yy.myuko.shared.presentation.screen.splash

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

import co.touchlab.kermit.Logger

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.presentation.ad.RewardedAdOverlay

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOf

import org.koin.mp.KoinPlatform

private val noticeSplashAdLog: Logger = logger("NoticeSplashAdGate")

/** 公告因开屏广告仍在屏上而被压住时打日志;曾被压住、之后不再压住时再打一条。 */
@Composable
fun LogNoticeHeldBySplashAd(held: Boolean) {
    // 是否曾被压住过:只有压住之后的释放才打「离屏」日志
    val everHeld = remember { booleanArrayOf(false) }
    // Keyed on held, so the block reruns only when held changes and logs once per transition.
    // everHeld is a plain remembered array, so writing to it never triggers recomposition.
    LaunchedEffect(held) {
        if (held) {
            everHeld[0] = true
            noticeSplashAdLog.i {
                "NoticeGate\uff5c\u5f00\u5c4f\u5df2\u7ed3\u675f\u4f46\u5f00\u5c4f\u5e7f\u544a\u4ecd\u5728\u5c4f\u4e0a,\u516c\u544a\u7b49\u5b83\u79bb\u5c4f reason=splash_ad_on_screen"
            }
        } else if (everHeld[0]) {
            // Clearing the flag means the release line is logged only after a new hold.
            everHeld[0] = false
            noticeSplashAdLog.i {
                "NoticeGate\uff5c\u516c\u544a\u4e0d\u518d\u88ab\u5f00\u5c4f\u5e7f\u544a\u538b\u4f4f reason=splash_ad_left"
            }
        }
    }
}

/** 本次开屏出过的广告 id 非空且与当前在屏广告 id 相同,即开屏广告仍在屏上。 */
fun isSplashAdStillOnScreen(splashAdId: String?, onScreenAdId: String?): Boolean =
    splashAdId != null && splashAdId == onScreenAdId

/** 开屏广告是否仍在屏上;取不到 [RewardedAdOverlay] 时恒为 false。 */
@Composable
fun rememberSplashAdStillOnScreen(): State<Boolean> {
    val overlay = remember {
        // runCatching turns a missing Koin context or failed lookup into null, and remember does
        // the lookup only once per composition.
        runCatching { KoinPlatform.getKoin().getOrNull<RewardedAdOverlay>() }.getOrNull()
    }
    // With no overlay the on-screen side is a single null, so the combined result is always false.
    val onScreenAdIds: Flow<String?> = overlay?.onScreenAdCorrelationId ?: flowOf(null)
    val stillOnScreen = remember(overlay) {
        splashAdStillOnScreenFlow(SplashAdSessionSignal.correlationId, onScreenAdIds)
    }
    // Reading current values gives collectAsState a correct first value before combine emits,
    // instead of a possible false flicker.
    val initial = remember(overlay) {
        isSplashAdStillOnScreen(
            SplashAdSessionSignal.correlationId.value,
            overlay?.onScreenAdCorrelationId?.value,
        )
    }
    return stillOnScreen.collectAsState(initial)
}

/**
 * Example: splash "a" with on-screen "a" gives true; on-screen changes to "b" gives false; a
 * further change to "c" gives false again, which distinctUntilChanged drops. A null splash id is
 * false even when the on-screen id is null.
 */
fun splashAdStillOnScreenFlow(splashAdIds: Flow<String?>, onScreenAdIds: Flow<String?>): Flow<Boolean> =
    combine(splashAdIds, onScreenAdIds, ::isSplashAdStillOnScreen).distinctUntilChanged()

/** 本次开屏发起的开屏广告请求 id;未发起时为 null。 */
object SplashAdSessionSignal {
    // Only publish writes here; a later publish replaces the id, and nothing sets it back to null.
    private val correlationIdFlow = MutableStateFlow<String?>(null)

    val correlationId: StateFlow<String?> = correlationIdFlow.asStateFlow()

    fun publish(correlationId: String) {
        correlationIdFlow.value = correlationId
    }
}
