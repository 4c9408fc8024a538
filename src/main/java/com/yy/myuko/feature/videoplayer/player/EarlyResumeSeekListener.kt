/*
 * Judges each seek completion after an early resume seek, using EarlyResumeSeekPolicy to pick
 * drop, wait, one reseek, or landed. Each judgment combines a generation check, a strict-or-loose
 * landing test on the reported position, and the fallback guard's hold state. Drop, landed and
 * player error all detach the listener and release the present hold for presentHoldEpoch. A reseek
 * keeps the listener attached so that it can judge the second landing.
 */
package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.GarlenexAnalyticsListener
import com.garlenex.player.GarlenexError
import com.garlenex.player.engine.EngineType

/**
 * 抽取自 [MyukoGarlenexMediampPlayer.watchEarlyResumeSeekLanding]：监听 seek 落点。
 *
 * 每次 seek 处理完毕后交由 [EarlyResumeSeekPolicy] 判定：丢弃 / 等待 / 补发第二跳 / 落定。
 */
class EarlyResumeSeekListener(
    private val seekAtStart: Boolean,
    private val player: MyukoGarlenexMediampPlayer,
    private val early: MyukoGarlenexMediampPlayer.EarlyResumeSeek,
    private val targetMs: Long,
    private val presentHoldEpoch: Int
) : GarlenexAnalyticsListener {

    /** 是否已补发过第二跳 */
    @Volatile
    private var reseekIssued = false

    /**
     * reseekIssued feeds both the strictness choice and the decision, so a landing after the
     * second jump is judged with the reseek already counted.
     */
    override fun onSeekProcessed(eventTime: GarlenexAnalyticsListener.EventTime) {
        // seekRequestGeneration 守卫：若之后已发起新的 seek，本次落点不再代表当前请求。
        val generationGuardOk = player.seekRequestGeneration.value == early.generation
        // IJK 引擎下的严格落点判定由策略决定。
        val strictLanding = EarlyResumeSeekPolicy.strictLanding(
            seekAtStart,
            early.accurate,
            reseekIssued,
            player.garlenexPlayer.activeEngine == EngineType.IJK
        )
        val landingConfirmed = EarlyResumeSeekPolicy.landingConfirmed(
            targetMs,
            eventTime.positionMs,
            strictLanding
        )
        // holdActive is true while the fallback guard is either holding or draining stale events.
        val decision = EarlyResumeSeekPolicy.onLanding(
            seekAtStart = seekAtStart,
            generationGuardOk = generationGuardOk,
            landingConfirmed = landingConfirmed,
            reseekIssued = reseekIssued,
            holdActive = player.fallbackGuard.isHolding() || player.fallbackGuard.isDrainingStaleEvents()
        )
        when (decision) {
            EarlyResumeSeekPolicy.Landing.DROP -> {
                player.garlenexPlayer.removeAnalyticsListener(this)
                player.releaseSeekLandingPresentHold(presentHoldEpoch, "drop")
                return
            }
            // The listener stays attached and the hold stays in place, so a later seek completion
            // makes the decision.
            EarlyResumeSeekPolicy.Landing.WAIT -> {
                return
            }
            EarlyResumeSeekPolicy.Landing.RESEEK -> {
                // This is set before posting, so any completion that arrives before the posted
                // seek runs is already judged as a reseek.
                reseekIssued = true
                MyukoGarlenexMediampPlayer.logger.w {
                    "GarlenexPlayer event=seek_at_start_missed" +
                        " target=$targetMs landed=${eventTime.positionMs} reseek"
                }
                // 投递到 handler 后再下发第二跳 seek。
                player.seekAtStartReseekHandler.post {
                    // The post runs later, so both checks are repeated here: the host may have
                    // closed, or a newer seek may have moved the generation.
                    if (player.reseekHostClosed) return@post
                    // 期间已有新的 seek 请求时不再补跳。
                    if (player.seekRequestGeneration.value != early.generation) return@post
                    if (early.accurate) {
                        // markSeekReasonCall may be null. The latch is marked only when invoke
                        // does not throw, because runCatching swallows failures and the seek still
                        // goes ahead.
                        MyukoGarlenexMediampPlayer.markSeekReasonCall?.let { method ->
                            runCatching {
                                method.invoke(player.garlenexPlayer)
                            }.onSuccess {
                                player.accurateSeekReasonLatch.onMarked()
                            }
                        }
                    }
                    // The guard is told of the explicit seek before performSeek issues it.
                    player.fallbackGuard.onExplicitSeek()
                    player.performSeek(targetMs)
                }
                return
            }
            EarlyResumeSeekPolicy.Landing.LANDED -> Unit
        }
        // This is reached only for LANDED, because every other branch returns.
        early.landed = true
        MyukoGarlenexMediampPlayer.logger.i {
            "GarlenexPlayer event=early_resume_seek_landed" +
                " target=$targetMs landed=${eventTime.positionMs}"
        }
        player.garlenexPlayer.removeAnalyticsListener(this)
        player.releaseSeekLandingPresentHold(presentHoldEpoch, "landed")
    }

    /**
     * The error path detaches and releases the hold in the same order as DROP and LANDED, with its
     * own reason tag.
     */
    override fun onPlayerError(eventTime: GarlenexAnalyticsListener.EventTime, error: GarlenexError) {
        // 出错时放弃落点观察并释放遮罩
        player.garlenexPlayer.removeAnalyticsListener(this)
        player.releaseSeekLandingPresentHold(presentHoldEpoch, "error")
    }
}
