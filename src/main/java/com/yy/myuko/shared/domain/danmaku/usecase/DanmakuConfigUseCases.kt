/*
 * Thin use cases over the repository's config methods; observe, update and sync each pass straight
 * through with no added logic.
 */
package com.yy.myuko.shared.domain.danmaku.usecase

import arrow.core.Either
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import kotlinx.coroutines.flow.Flow

/** 当前弹幕配置，随本地修改与同步更新。 */
class GetDanmakuConfigUseCase(private val repository: DanmakuRepository) {
    /**
     * Does not suspend; the caller collects the returned flow.
     */
    operator fun invoke(): Flow<DanmakuConfig> = repository.observeConfig()
}

/** 应用一次用户的弹幕设置修改并落盘。 */
class UpdateDanmakuConfigUseCase(private val repository: DanmakuRepository) {
    suspend operator fun invoke(mutation: DanmakuConfigMutation): Either<DanmakuError, Unit> =
        repository.updateConfig(mutation)
}

/** 与服务端同步弹幕配置；[force] 为 true 时不论上次同步多久都会拉取。 */
class SyncDanmakuConfigUseCase(private val repository: DanmakuRepository) {
    /**
     * force defaults to false, so a plain call leaves it to the repository whether a fetch is
     * needed.
     */
    suspend operator fun invoke(force: Boolean = false) {
        // Nothing is returned, so the caller gets no success or failure value from the sync.
        repository.syncConfig(force)
    }
}
