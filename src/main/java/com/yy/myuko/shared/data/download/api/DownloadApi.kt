/*
 * Builds the JSON params string for each download operation and sends it through the semantic
 * invoker, together with the serializer for the reply. Every call goes through call, which passes
 * the nullable rdicInvoker and authSessionManager on to invokeSemantic; what happens when they are
 * null is decided there. Params are built either with buildJsonObject or by encoding a request
 * model with Json. Video ids are always sent as strings.
 */
package com.yy.myuko.shared.data.download.api

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.download.model.BatchCredentialApiData
import com.yy.myuko.shared.data.download.model.BatchOrderApiData
import com.yy.myuko.shared.data.download.model.CacheListApiData
import com.yy.myuko.shared.data.download.model.DownloadEpisodesApiData
import com.yy.myuko.shared.data.download.model.DownloadQuotaApiData
import com.yy.myuko.shared.data.download.model.DownloadResolveApiData
import com.yy.myuko.shared.data.download.model.DownloadResolveRequest
import com.yy.myuko.shared.data.download.model.ReleaseBatchCredentialApiData
import com.yy.myuko.shared.data.download.model.VideoIdMappingApiData
import com.yy.myuko.shared.data.download.model.VideoIdMappingRequest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

/** 下载相关的服务端调用，经语义调用通道；都需要登录。 */
class DownloadApi(
    private val rdicInvoker: SemanticInvoker? = null,
    private val authSessionManager: AuthSessionManager? = null,
) {
    /**
     * Generic helper: the result is either a DomainError or the reply decoded with the given
     * serializer.
     */
    private suspend fun <T> call(op: String, params: String, serializer: KSerializer<T>): Either<DomainError, T> =
        rdicInvoker.invokeSemantic(op, params, serializer, authSessionManager)

    /**
     * videoId goes out as a JSON string, not a number, like the other video ids in this class.
     */
    suspend fun episodes(videoId: Long, code: String) = call(
        "download.episodes",
        buildJsonObject { put("videoId", videoId.toString()); put("code", code) }.toString(),
        DownloadEpisodesApiData.serializer(),
    )

    /**
     * Operations without arguments send the empty object "{}" as params.
     */
    suspend fun quota() = call("download.quota", "{}", DownloadQuotaApiData.serializer())

    /**
     * Same shape as quota: there are no params and the reply is decoded as CacheListApiData.
     */
    suspend fun cacheList() = call("download.cacheList", "{}", CacheListApiData.serializer())

    /**
     * Uses the default Json instance, which by default leaves out properties that still hold their
     * default values.
     */
    suspend fun resolve(request: DownloadResolveRequest) = call(
        "download.resolve",
        Json.encodeToString(DownloadResolveRequest.serializer(), request),
        DownloadResolveApiData.serializer(),
    )

    /** 旧版本下载记录的视频 id 换成新 id（单批不超过 20 个）。 */
    suspend fun mapLegacyVideoIds(request: VideoIdMappingRequest) = call(
        "download.idMapping",
        Json.encodeToString(VideoIdMappingRequest.serializer(), request),
        VideoIdMappingApiData.serializer(),
    )

    /** 批量下单：服务端按集给出能否下载，并开出批次与并发上限。 */
    suspend fun batchOrder(videoId: Long, code: String, quality: String, episodeNums: List<Int>, submissionKind: String) = call(
        "download.batch.order",
        buildJsonObject {
            // quality here is already a code string, converted by the repository.
            put("videoId", videoId.toString()); put("code", code); put("quality", quality)
            // Episodes become a JSON array of numbers in the given order, so listOf(1, 2, 3)
            // becomes [1,2,3]; submissionKind is sent as the string it was given.
            put("episodes", JsonArray(episodeNums.map { JsonPrimitive(it) })); put("submissionKind", submissionKind)
        }.toString(),
        BatchOrderApiData.serializer(),
    )

    /** 批次里一集的下载凭证（下载地址），占用一个并发名额。 */
    suspend fun batchCredential(batchId: String, episodeNum: Int) = call(
        "download.batch.credential",
        buildJsonObject { put("batchId", batchId); put("episodeNum", episodeNum) }.toString(),
        BatchCredentialApiData.serializer(),
    )

    /** 交还一集占用的并发名额。 */
    internal suspend fun releaseBatchCredential(batchId: String, episodeNum: Int) = call(
        "download.batch.release",
        buildJsonObject { put("batchId", batchId); put("episodeNum", episodeNum) }.toString(),
        ReleaseBatchCredentialApiData.serializer(),
    )
}
