package com.yy.myuko.shared.data.cache

import arrow.core.Either
import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.core.platform.logger
import kotlinx.serialization.KSerializer

/**
 * 条件请求（304 式）裁决表：按缓存键存上次的完整响应及其 dataId。
 * 请求时把存的 dataId 交给 block；答复标了 unchanged 且有存档时用存档，否则存下新响应。
 */
class NotModifiedResponseCache(
    factory: Settings.Factory,
) {
    private val cache = RawResponseCache(factory, "notModifiedResponses")
    private val log = logger("NotModifiedCache")

    suspend fun <T> fetch(
        key: String,
        serializer: KSerializer<T>,
        dataIdOf: (T) -> String?,
        unchangedOf: (T) -> Boolean,
        label: String,
        block: suspend (dataId: String?) -> Either<DomainError, T>,
    ): Either<DomainError, T> {
        val stored = cache.read(key, serializer)
        // Without a stored body, no dataId is sent: an "unchanged" answer would have nothing to reuse.
        val result = block(stored?.let(dataIdOf))
        val value = result.getOrNull() ?: return result
        if (stored != null && unchangedOf(value)) {
            log.d { "$label unchanged, stored body reused" }
            return Either.Right(stored)
        }
        if (!dataIdOf(value).isNullOrBlank()) cache.write(key, serializer, value) else cache.remove(key)
        return result
    }
}
