/*
 * Turns a resolve result that carries a parse script into a direct download address. A result that
 * is already resolved comes back unchanged. Otherwise the script runs on Dispatchers.Default
 * through PlayUrlResolveUseCase, its signing calls are answered by the playback repository, and
 * the parsed address replaces the server's.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.Either
import arrow.core.flatMap
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.DownloadResolveResult
import com.yy.myuko.shared.domain.playback.PlaybackResolveRepository
import com.yy.myuko.shared.domain.playback.model.ParsedPlayResult
import com.yy.myuko.shared.domain.playback.usecase.PlayUrlResolveUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * 采集端解析：服务端给的是解析脚本（isClientParse）时，在调用方之外的线程跑脚本得到真实下载地址；
 * 服务端已解析时原样返回。
 */
class DownloadClientParseResolver(
    private val playUrlResolveUseCase: PlayUrlResolveUseCase,
    private val playbackResolveRepository: PlaybackResolveRepository,
) {
    suspend fun resolveOffCaller(
        resolveResult: DownloadResolveResult,
        qualityCode: String,
        index: Int,
        vid: Long,
        seriesId: String,
    ): Either<DownloadError, DownloadResolveResult> {
        if (!resolveResult.isClientParse) return Either.Right(resolveResult)
        // The script is given the original page address when the server sent one, and otherwise
        // the download address itself.
        val playUrl = resolveResult.originalUrl ?: resolveResult.downloadUrl
        return withContext(Dispatchers.Default) {
            playUrlResolveUseCase(
                parseScript = resolveResult.luaScript.orEmpty(),
                playUrl = playUrl,
                qualityId = qualityCode,
                quality = index,
                // The script's sign callback is synchronous; it waits here on the worker thread.
                onServerSign = { action, params ->
                    runBlocking {
                        // A JSON string primitive goes back to the script as its raw content and
                        // any other JSON as its text form; a failed signing call gives the script
                        // an empty string.
                        playbackResolveRepository.sign(vid.toString(), seriesId, index, action, params, null, null)
                            .getOrNull()
                            ?.let { (it as? JsonPrimitive)?.contentOrNull ?: it.toString() }
                            .orEmpty()
                    }
                },
            )
        }.mapLeft { error ->
            DownloadError.InvalidDownloadUrl("problem=clientParse vid=$vid ep=$index $error")
        }.flatMap { parsed ->
            val url = when (parsed) {
                is ParsedPlayResult.SingleUrl -> parsed.playUrl
                // The option of the asked quality, else the first one the script offers.
                is ParsedPlayResult.MultiQuality ->
                    (parsed.qualities.firstOrNull { it.quality.code == qualityCode } ?: parsed.qualities.firstOrNull())?.url
            }
            // A null or blank address from either result shape is an error, for example a
            // MultiQuality with no options at all.
            if (url.isNullOrBlank()) {
                Either.Left(DownloadError.InvalidDownloadUrl("problem=clientParseEmpty vid=$vid ep=$index"))
            } else {
                // The script's headers are added to the server's and win on a shared key. The flag
                // is cleared so the result is not parsed a second time.
                Either.Right(resolveResult.copy(downloadUrl = url, headers = resolveResult.headers + parsed.headers, isClientParse = false))
            }
        }
    }
}
