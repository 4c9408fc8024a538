package com.yy.myuko.shared.domain.danmaku

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuCoinCheck
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuServerConfig
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.report.ContentReportResult
import kotlinx.coroutines.flow.Flow

/** 弹幕。实现在 data 层。 */
interface DanmakuRepository {
    /** 一话的弹幕；[startMs] / [endMs] 为 null 表示时间窗不限。 */
    suspend fun getDanmakuList(episodeKey: EpisodeKey, startMs: Long? = null, endMs: Long? = null): Either<DomainError, List<Danmaku>>

    /** 发送一条弹幕；成功时返回弹幕 id。 */
    suspend fun sendDanmaku(input: SendDanmakuInput): Either<DomainError, String>

    /** 给弹幕 [danmakuId] 点赞（[like] 为 true）或取消点赞。 */
    suspend fun likeDanmaku(danmakuId: String, like: Boolean): Either<DomainError, Unit>

    /** 举报弹幕 [danmakuId]；[blockAuthor] 为 true 时一并把作者加入黑名单。 */
    suspend fun reportDanmaku(danmakuId: String, reasonType: String, reasonDetail: String, blockAuthor: Boolean?): Either<DomainError, ContentReportResult>

    /** 发弹幕前的金币检查。 */
    suspend fun checkCoin(): Either<DomainError, DanmakuCoinCheck>

    /** 视频 [videoId] 的弹幕服务端配置：皮肤、屏蔽词与折叠。 */
    suspend fun getServerConfig(videoId: String): Either<DomainError, DanmakuServerConfig>

    /** 本地保存的弹幕配置，修改或同步后发出新值。 */
    fun observeConfig(): Flow<DanmakuConfig>

    /** 应用一次配置修改并落盘。 */
    suspend fun updateConfig(mutation: DanmakuConfigMutation): Either<DanmakuError, Unit>

    /** 与服务端同步弹幕配置。 */
    suspend fun syncConfig(force: Boolean)
}
