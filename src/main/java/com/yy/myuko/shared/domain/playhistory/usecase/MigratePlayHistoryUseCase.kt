/*
 * Runs the repository's migration of legacy play history and returns its count or its error
 * unchanged.
 */
package com.yy.myuko.shared.domain.playhistory.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.playhistory.PlayHistoryRepository
import com.yy.myuko.shared.domain.playhistory.error.PlayHistoryError

/** 启动时把旧版数据库的播放记录搬进媒体库；返回搬了几条。 */
class MigratePlayHistoryUseCase(private val repository: PlayHistoryRepository) {
    /**
     * A Right of 0 means no records were moved.
     */
    suspend operator fun invoke(): Either<PlayHistoryError, Int> = repository.migrateLegacyHistory()
}
