/*
 * Fetches a calendar page through CalendarApi and maps it to the domain result.
 * CalendarCacheSettings, keyed by owner and play date, serves as the backup for the first page.
 */
package com.yy.myuko.shared.data.calendar.repository

import arrow.core.Either
import arrow.core.right
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.calendar.api.CalendarApi
import com.yy.myuko.shared.data.calendar.local.CalendarCacheSettings
import com.yy.myuko.shared.data.calendar.mapper.toDomain
import com.yy.myuko.shared.domain.calendar.CalendarRepository
import com.yy.myuko.shared.domain.calendar.model.CalendarVideoDataResult

/**
 * [CalendarRepository] 的实现。第一页的成功结果按归属键（[ownerKeyProvider]，null 时不缓存）写入 [cache]；
 * 第一页网络失败时退回该日的缓存。
 */
class CalendarRepositoryImpl(
    private val api: CalendarApi,
    private val cache: CalendarCacheSettings,
    private val ownerKeyProvider: () -> String?,
) : CalendarRepository {

    override suspend fun getCalendarVideos(playDate: String, page: Int): Either<DomainError, CalendarVideoDataResult> {
        // Read before the call, so a login switch during it does not file the answer under the
        // new owner.
        val owner = ownerKeyProvider()
        // Only a page-1 Network error with a known owner reads the cache; other errors, later
        // pages and cache misses return the original error. A page-1 success is written to the
        // cache before it is mapped.
        return api.getCalendarVideos(playDate, page).fold(
            ifLeft = { error ->
                val cached = if (page == 1 && error is DomainError.Network && owner != null) cache.read(owner, playDate) else null
                cached?.toDomain(page)?.right() ?: Either.Left(error)
            },
            ifRight = { data ->
                if (page == 1 && owner != null) cache.write(owner, playDate, data)
                data.toDomain(page).right()
            },
        )
    }
}
