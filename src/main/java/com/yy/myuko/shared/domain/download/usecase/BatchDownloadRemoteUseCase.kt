/*
 * Server calls for batch downloads: orders, per-episode credentials and releasing a credential's
 * slot. claimCredential is the only call that does more than delegate, because a credential marked
 * client-parse goes through DownloadClientParseResolver before it is returned, so the caller gets
 * a direct address.
 */
package com.yy.myuko.shared.domain.download.usecase

import arrow.core.Either
import arrow.core.flatMap
import com.yy.myuko.shared.domain.download.BatchDownloadRepository
import com.yy.myuko.shared.domain.download.error.DownloadError
import com.yy.myuko.shared.domain.download.model.BatchDownloadCredential
import com.yy.myuko.shared.domain.download.model.BatchDownloadRequest
import com.yy.myuko.shared.domain.download.model.BatchDownloadSession
import com.yy.myuko.shared.domain.download.model.BatchOrder
import com.yy.myuko.shared.domain.download.model.DownloadResolveResult

/**
 * 批量下载的服务端调用：下单、按集取凭证（采集端解析的凭证在这里解析成真实地址）、交还名额。
 */
class BatchDownloadRemoteUseCase(
    private val repository: BatchDownloadRepository,
    private val clientParseResolver: DownloadClientParseResolver,
) {
    suspend fun createOrder(request: BatchDownloadRequest): Either<DownloadError, BatchOrder> =
        repository.createBatchOrder(request)

    /**
     * Repository failures pass through untouched, and a credential that already holds a real
     * address is returned as is.
     */
    suspend fun claimCredential(
        session: BatchDownloadSession,
        batchId: String,
        episodeNum: Int,
        qualityCode: String,
    ): Either<DownloadError, BatchDownloadCredential> =
        repository.claimCredential(batchId, episodeNum).flatMap { credential ->
            if (!credential.isClientParse) return@flatMap Either.Right(credential)
            // The credential's fields are copied into a DownloadResolveResult so the shared
            // resolver can run the script, with the episode number as index and the session's
            // player code as seriesId. On success only the address and headers are replaced and
            // the flag is cleared, and the rest of the credential is kept.
            clientParseResolver.resolveOffCaller(
                resolveResult = DownloadResolveResult(
                    downloadUrl = credential.downloadUrl,
                    headers = credential.headers,
                    isClientParse = true,
                    luaScript = credential.luaScript,
                    originalUrl = credential.originalUrl,
                ),
                qualityCode = qualityCode,
                index = episodeNum,
                vid = session.videoId,
                seriesId = session.playerCode,
            ).map { resolved ->
                credential.copy(downloadUrl = resolved.downloadUrl, headers = resolved.headers, isClientParse = false)
            }
        }

    /** 交还名额；返回服务端报出的并发上限。 */
    suspend fun releaseCredential(batchId: String, episodeNum: Int): Either<DownloadError, Int?> =
        repository.releaseCredential(batchId, episodeNum)
}
