/*
 * Gives the domain layer its danmaku operations from two sources. Listing, sending, liking,
 * reporting, the coin check and the per-video server config go straight to DanmakuApi; results are
 * mapped to domain models and errors pass through unchanged. Display and send settings live in
 * DanmakuDataStore. observeConfig maps the stored preferences to DanmakuConfig, and updateConfig
 * applies a DanmakuConfigMutation inside a single update call. syncConfig hands off to
 * ClientConfigSyncEngine, which can also write server values into the same settings.
 */
package com.yy.myuko.shared.data.danmaku

import arrow.core.Either
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.config.sync.ClientConfigSyncEngine
import com.yy.myuko.shared.data.danmaku.api.DanmakuApi
import com.yy.myuko.shared.data.danmaku.local.DanmakuDataStore
import com.yy.myuko.shared.data.danmaku.local.DanmakuSnapshotDao
import com.yy.myuko.shared.data.danmaku.mapper.toData
import com.yy.myuko.shared.data.danmaku.mapper.toDomain
import com.yy.myuko.shared.data.danmaku.mapper.toDanmakuListRequest
import com.yy.myuko.shared.data.danmaku.mapper.toRequest
import com.yy.myuko.shared.data.danmaku.model.DanmakuReportRequest
import com.yy.myuko.shared.data.danmaku.model.DanmakuServerConfigRequest
import com.yy.myuko.shared.data.report.model.toDomain
import com.yy.myuko.shared.domain.danmaku.DanmakuRepository
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuBlockedWordPolicy
import com.yy.myuko.shared.domain.danmaku.model.DanmakuCoinCheck
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfig
import com.yy.myuko.shared.domain.danmaku.model.DanmakuConfigMutation
import com.yy.myuko.shared.domain.danmaku.model.DanmakuServerConfig
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.report.ContentReportResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** 弹幕仓库：列表、发送、点赞与举报走接口，设置存本地并与服务端客户端配置同步。 */
class DanmakuRepositoryImpl(
    private val api: DanmakuApi,
    private val dataStore: DanmakuDataStore,
    private val snapshotDao: DanmakuSnapshotDao,
    private val authSettings: AuthSettings,
    private val configSyncEngine: ClientConfigSyncEngine,
    private val blockedAuthorStore: BlockedAuthorStore,
) : DanmakuRepository {
    override suspend fun getDanmakuList(episodeKey: EpisodeKey, startMs: Long?, endMs: Long?): Either<DomainError, List<Danmaku>> {
        // The user id is read once per call and passed to every item's mapping along with
        // episodeKey; a missing id becomes an empty string rather than null.
        val currentUserId = authSettings.readUserId().orEmpty()
        // startMs and endMs go into the request unchanged, and a null leaves that side of the time
        // window open.
        return api.list(episodeKey.toDanmakuListRequest(startMs, endMs)).map { items -> items.map { it.toDomain(episodeKey, currentUserId) } }
    }

    /**
     * Only the server-assigned id of the new danmaku is returned.
     */
    override suspend fun sendDanmaku(input: SendDanmakuInput): Either<DomainError, String> =
        api.send(input.toRequest()).map { it.id }

    /**
     * The JsonObject reply is dropped, so success just means the call returned Right.
     */
    override suspend fun likeDanmaku(danmakuId: String, like: Boolean): Either<DomainError, Unit> =
        api.like(danmakuId, like).map { }

    /**
     * blockAuthor is passed through as given, including null.
     */
    override suspend fun reportDanmaku(danmakuId: String, reasonType: String, reasonDetail: String, blockAuthor: Boolean?): Either<DomainError, ContentReportResult> =
        api.report(DanmakuReportRequest(danmakuId, reasonType, reasonDetail, blockAuthor)).map { it.toDomain() }

    override suspend fun checkCoin(): Either<DomainError, DanmakuCoinCheck> =
        api.coinCheck().map { it.toDomain() }

    override suspend fun getServerConfig(videoId: String): Either<DomainError, DanmakuServerConfig> =
        api.serverConfig(DanmakuServerConfigRequest(videoId)).map { it.toDomain() }

    /**
     * distinctUntilChanged drops a mapped config that equals the previous one, so preference
     * writes that map to the same DanmakuConfig emit nothing new.
     */
    override fun observeConfig(): Flow<DanmakuConfig> =
        dataStore.data.map { it.toDomain() }.distinctUntilChanged()

    override suspend fun updateConfig(mutation: DanmakuConfigMutation): Either<DanmakuError, Unit> {
        // The stored preferences are converted to domain form, mutated and converted back inside
        // the update lambda. The mutation therefore applies to the preferences current at write
        // time, not to an earlier read.
        dataStore.update { prefs -> prefs.toDomain().apply(mutation).toData() }
        // This always returns Right. A failing write throws out of update instead of becoming a
        // DanmakuError.
        return Either.Right(Unit)
    }

    override suspend fun syncConfig(force: Boolean) {
        // force is passed straight on to the engine.
        configSyncEngine.sync(force)
    }

    /**
     * Turns each mutation into a copy of the config in which only the named fields change.
     * SetRenderConfig treats each null field as "keep current": for example, opacity null and
     * fontSizeSp 20 changes only the font size. SetSendStyle replaces all five send fields,
     * including skin id and owner even when they are null. SetBlockedWords stores the list only
     * after DanmakuBlockedWordPolicy.normalize.
     */
    private fun DanmakuConfig.apply(mutation: DanmakuConfigMutation): DanmakuConfig = when (mutation) {
        is DanmakuConfigMutation.SetEnabled -> copy(enabled = mutation.enabled)
        is DanmakuConfigMutation.SetTypeBlocked -> copy(typeBlock = typeBlock.with(mutation.type, mutation.blocked))
        // Reset takes the typeBlock of a default-constructed DanmakuConfig, so it follows whatever
        // default that class declares.
        DanmakuConfigMutation.ResetTypeBlock -> copy(typeBlock = DanmakuConfig().typeBlock)
        is DanmakuConfigMutation.SetBlockedWordsEnabled -> copy(blockedWordsEnabled = mutation.enabled)
        is DanmakuConfigMutation.SetBlockedWords ->
            copy(blockedWords = DanmakuBlockedWordPolicy.normalize(mutation.blockedWords))
        is DanmakuConfigMutation.SetSendStyle -> copy(
            sendColorHex = mutation.colorHex,
            sendFontSize = mutation.fontSize,
            sendPosition = mutation.position,
            sendSkinId = mutation.skinId,
            sendSkinOwner = mutation.skinOwner,
        )
        is DanmakuConfigMutation.SetSendColor -> copy(sendColorHex = mutation.colorHex)
        is DanmakuConfigMutation.SetRenderConfig -> copy(
            opacity = mutation.opacity ?: opacity,
            fontSizeSp = mutation.fontSizeSp ?: fontSizeSp,
            displayArea = mutation.displayArea ?: displayArea,
            speedDpPerSecond = mutation.speedDpPerSecond ?: speedDpPerSecond,
            preventOverlap = mutation.preventOverlap ?: preventOverlap,
        )
    }
}
