package com.yy.myuko.shared.data.download

import arrow.core.Either
import arrow.core.left
import arrow.core.right

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.shared.data.download.api.DownloadApi
import com.yy.myuko.shared.data.download.model.VideoIdMappingApiData
import com.yy.myuko.shared.data.download.model.VideoIdMappingApiItem
import com.yy.myuko.shared.data.download.model.VideoIdMappingRequest
import com.yy.myuko.shared.domain.download.LegacyIdMappingRepository
import com.yy.myuko.shared.domain.download.model.LegacyIdMapping

import kotlinx.coroutines.delay

/**
 * [LegacyIdMappingRepository] 的实现。
 *
 * 包装 [DownloadApi.mapLegacyVideoIds],把 Long 形式的 oldId 序列化为字符串,
 * 并把响应逐条映射为 [LegacyIdMapping]。服务端单批最多 20 个 oldId,超限直接
 * 抛 [IllegalArgumentException]。
 *
 * **瞬态重试**:TIMEOUT/NO_CONNECTION/DNS 与 HTTP 5xx 视为瞬态失败,
 * 指数退避(500ms/1s)重试最多 2 次;其余失败直接以 `Either.Left` 透出,
 * 每次失败都记录 warn 日志。
 *
 * **单条解析**:成功响应里 `items` 按 oldId 索引合并;`mapped` 必须有合法的正数 newId,
 * 非法或缺少 newId 按 NotFound 处理,`notFound`/`ambiguous` 分别映射,
 * 未知 status 与缺失条目也按 NotFound 处理。newId 用 `toLongOrNull()` + 正数校验解析,
 * 不会因格式异常抛错。
 *
 * @property api 旧 ID 映射接口。
 */
class LegacyIdMappingRepositoryImpl(
    private val api: DownloadApi,
) : LegacyIdMappingRepository {

    private val logger = thisLogger()

    /**
     * 把瞬态网络失败(超时/无网络/DNS/5xx)判为可重试,其余判为真失败直接透出。
     */
    private fun isTransient(error: DomainError): Boolean = when (error) {
        is DomainError.Network.Timeout,
        is DomainError.Network.NoConnection,
        is DomainError.Network.DNS,
        -> true

        // 5xx 为服务端瞬态;4xx 算真失败,重试无意义。
        is DomainError.Network.Http -> error.code >= 500

        else -> false
    }

    /**
     * Http errors keep their status code in the label, for example "Http(503)"; other errors use
     * their class name.
     */
    private fun logLabel(error: DomainError): String = if (error is DomainError.Network.Http) {
        "Http(${error.code})"
    } else {
        // simpleName is null for anonymous classes, so the fallback keeps the log line readable.
        error::class.simpleName ?: "Unknown"
    }

    /**
     * 把响应 items 按 oldId 索引合并,保持输入顺序;缺失条目按 NotFound 处理。
     */
    private fun parseItems(data: VideoIdMappingApiData, oldIds: List<Long>): Map<Long, LegacyIdMapping> {
        // If the response repeats an oldId, associateBy keeps the last item with that key.
        val byOldId = data.items.associateBy { it.oldId }
        // Insertion order follows oldIds; a duplicated input ID yields one entry.
        val mapping = LinkedHashMap<Long, LegacyIdMapping>(oldIds.size)
        for (oldId in oldIds) {
            // The lookup uses the decimal form of the Long, so a server key written as "042" does
            // not match 42 and ends up NotFound.
            val item = byOldId[oldId.toString()]
            if (item == null) {
                logger.w("id-mapping 响应缺少 oldId=$oldId 的条目,按 notFound 处理")
                mapping[oldId] = LegacyIdMapping.NotFound
                continue
            }
            mapping[oldId] = toDomain(item)
        }
        return mapping
    }

    /**
     * Status strings must match exactly, so "Mapped" falls through to the else branch and becomes
     * NotFound.
     */
    private fun toDomain(item: VideoIdMappingApiItem): LegacyIdMapping = when (item.status) {
        "mapped" -> {
            // 不信任 newId 必为合法十进制 Long:解析失败或非正数都按 notFound 处理。
            val newId = item.newId?.toLongOrNull()
            // For example, "123" gives Mapped(123), while "0", "-5" or "abc" give NotFound.
            if (newId != null && newId > 0) {
                LegacyIdMapping.Mapped(newId)
            } else {
                logger.w("id-mapping oldId=${item.oldId} status=mapped 但 newId=${item.newId} 非法,按 notFound 处理")
                LegacyIdMapping.NotFound
            }
        }
        "notFound" -> LegacyIdMapping.NotFound
        "ambiguous" -> LegacyIdMapping.Ambiguous
        else -> {
            logger.w("id-mapping oldId=${item.oldId} 未知 status=${item.status},按 notFound 处理")
            LegacyIdMapping.NotFound
        }
    }

    override suspend fun mapBatch(oldIds: List<Long>): Either<DomainError, Map<Long, LegacyIdMapping>> {
        // 服务端上限 20,超过视为编程错误,直接 fail-fast。
        require(oldIds.size <= MAX_BATCH_SIZE) {
            "单批旧 ID 数量 ${oldIds.size} 超过服务端上限 $MAX_BATCH_SIZE"
        }
        // The IDs are sent in the same decimal string form that parseItems uses for lookup.
        val request = VideoIdMappingRequest(oldIds.map { it.toString() })
        // 瞬态失败按 500ms/1s 指数退避,最多重试 MAX_RETRY 次。
        repeat(MAX_RETRY + 1) { attempt ->
            if (attempt > 0) delay(RETRY_BACKOFF_BASE_MS * (1L shl (attempt - 1)))
            // The first attempt has no delay, attempt 1 waits 500 ms and attempt 2 waits 1000 ms,
            // so there are at most three calls.
            val result = api.mapLegacyVideoIds(request)
            result.fold(
                ifLeft = { error ->
                    if (!isTransient(error) || attempt == MAX_RETRY) {
                        // 终止态:瞬态但重试已用尽,或非瞬态失败,均直接透出错误。
                        logger.w("id-mapping 第${attempt + 1}次尝试失败(${logLabel(error)},transient=${isTransient(error)}),放弃重试,该批留待下次迁移重跑")
                        // fold is inline, so this return leaves mapBatch directly and not just the
                        // lambda, which is why the code after the loop is never reached.
                        return error.left()
                    }
                    logger.w("id-mapping 第${attempt + 1}次尝试瞬态失败(${logLabel(error)}),退避后重试")
                },
                ifRight = { data -> return parseItems(data, oldIds).right() },
            )
        }
        // 最后一次尝试必然返回,此处不可达。
        error("id-mapping 重试循环意外退出")
    }

    private companion object {
        /** 服务端单批 oldId 上限。 */
        const val MAX_BATCH_SIZE: Int = 20

        /** 瞬态失败重试上限(不含首次请求)。 */
        const val MAX_RETRY = 2

        /**
         * 重试退避基准毫秒:实际等待为 base * 2^(attempt-1),即 500ms/1s。
         */
        const val RETRY_BACKOFF_BASE_MS = 500L
    }
}
