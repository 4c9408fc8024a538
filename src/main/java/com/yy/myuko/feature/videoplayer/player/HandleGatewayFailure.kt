/*
 * Turns an IOException from a playback gateway into a GarlenexError and fails the request that was
 * active. It only acts if that gateway is still the current one. It captures the request id before
 * closing the gateway, then classifies the error by walking its cause chain.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.media3.datasource.HttpDataSource
import com.garlenex.player.GarlenexError
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.UnknownHostException
import kotlin.jvm.internal.Ref

/**
 * Gateway 读失败 -> 按异常链（最多 8 层）映射为 GarlenexError 并 failPlayback。
 * 仅当该 gateway 仍是当前网关时处理。
 */
internal fun MyukoGarlenexMediampPlayer.handleGatewayFailure(
    gateway: Ref.ObjectRef<out GarlenexPlaybackGateway?>,
    error: IOException,
) {
    // Identity check: a late failure from a replaced gateway is ignored, so it cannot fail newer
    // playback.
    if (playbackGateway !== gateway.element) {
        return
    }
    // Read before closing, so the failure goes to the request that was running when the read
    // failed.
    val failedRequestId = garlenexPlayer.activeRequestId
    closePlaybackGateway()
    // take(8) bounds the walk to the exception plus seven causes, even if a chain loops.
    val causes = generateSequence(error as Throwable) { it.cause }.take(8).toList()
    // Branch order sets priority: a timeout anywhere in the chain beats an HTTP code, which beats
    // host or connect errors. For example, IOException caused by InvalidResponseCodeException(403)
    // gives HttpError(403).
    when {
        causes.any { it is InterruptedIOException } ->
            garlenexPlayer.failPlayback(failedRequestId, GarlenexError.NetworkTimeout("媒体密钥加载超时"))

        causes.any { it is HttpDataSource.InvalidResponseCodeException } -> {
            // first() cannot fail here because the branch condition found a match; the outermost
            // match supplies the code.
            val code = causes
                .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
                .first().responseCode
            garlenexPlayer.failPlayback(failedRequestId, GarlenexError.HttpError(code))
        }

        causes.any { it is UnknownHostException || it is ConnectException } ->
            garlenexPlayer.failPlayback(failedRequestId, GarlenexError.NetworkUnreachable)

        else -> garlenexPlayer.failPlayback(failedRequestId, GarlenexError.DrmKeyFetchFailed)
    }
}
