package com.yy.myuko.feature.videoplayer.player

import com.garlenex.player.GarlenexError
import kotlinx.coroutines.CoroutineScope

/**
 * 抽自 [MyukoGarlenexMediampPlayer.watchSlowBlockRepeat] 内部 lambda。
 */
internal fun MyukoGarlenexMediampPlayer.checkSlowBlockRepeat(
    scope: CoroutineScope,
    gateway: GarlenexPlaybackGateway,
    mark: SlowBlockMark
) {
    // 只处理一次：先取消慢块监听。
    gateway.watchSlowBlocks(null)
    // 只有仍是当前会话的 gateway 才处理。
    val sameSessionSlowBlock = sessionRootGateway === gateway
    // The watcher is already detached, so an ignored event does not keep it armed for this
    // gateway.
    MyukoGarlenexMediampPlayer.logger.i {
        "GarlenexPlayer event=slow_block_repeat start=${mark.start} end=${mark.end}" +
            " sameSession=$sameSessionSlowBlock" +
            " rendered=${firstFrameRenderedState.value} player=${scope.hashCode()}"
    }
    // Only a pre-first-frame repeat on the current session's gateway fails playback, as a network
    // timeout. Otherwise the event is only logged.
    if (sameSessionSlowBlock && !firstFrameRenderedState.value) {
        // 首帧前失败：清掉启动 URI 标记后按失效 gateway 处理。
        singleStartupRoundUri = null
        failOnDeadGateway(
            GarlenexError.NetworkTimeout(
                url = "slow_block_repeat: start=${mark.start} end=${mark.end}"
            ),
            tag = "slow_block_repeat"
        )
    }
}

/**
 * The arming uri together with the slow-block marks recorded before it.
 */
internal data class SlowBlockRepeatCheck(val armedUri: String, val priorMarks: List<SlowBlockMark>)
