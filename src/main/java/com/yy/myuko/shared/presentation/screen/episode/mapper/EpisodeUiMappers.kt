package com.yy.myuko.shared.presentation.screen.episode.mapper

import com.yy.myuko.core.ui.foundation.widgets.displayServerText
import com.yy.myuko.core.ui.foundation.widgets.isUrlLikeText
import com.yy.myuko.core.ui.foundation.widgets.stripUrlSegments
import com.yy.myuko.feature.danmaku.api.BilibiliMode7Parser
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.shared.domain.danmaku.model.Danmaku
import com.yy.myuko.shared.domain.danmaku.model.DanmakuType
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import com.yy.myuko.shared.domain.home.model.HomeVideoTag
import com.yy.myuko.shared.domain.playback.model.Episode
import com.yy.myuko.shared.domain.playback.model.EpisodeQuality
import com.yy.myuko.shared.domain.playback.model.ParseMode
import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.Player
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption
import com.yy.myuko.shared.domain.playback.model.SourceType
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.VideoSource
import com.yy.myuko.shared.domain.video.model.PlayerEntry
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.model.VideoStyleTag
import com.yy.myuko.shared.presentation.screen.episode.PlaybackParseMode
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeQualityUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeTagUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.PlayerUiItem
import com.yy.myuko.shared.presentation.screen.episode.model.QualityOptionUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.screen.episode.model.VideoQualityUi
import com.yy.myuko.shared.presentation.screen.episode.model.episodeLabelOrFallback
import com.yy.myuko.shared.presentation.screen.episode.model.synopsisPlainText
import com.yy.myuko.shared.presentation.screen.main.home.mapper.toFilmBadgeTag
import com.yy.myuko.shared.presentation.widget.film.FilmBadgeTag

/**
 * Builds the result purely from the remote data. When reservedPlayerCode is set but missing from
 * the remote player list, it is appended so the current player stays selectable. Its name comes
 * from the local model, or falls back to the code, and it is marked local-only. Example: remote
 * codes [a, b] with reserved c give [a, b, c], and c is added to localOnlyPlayerCodes. Nothing
 * else from local survives.
 */
fun mergeRemoteIntoLocal(
    local: VideoDetailUiModel,
    remote: VideoDetailWithPlayers,
    reservedPlayerCode: String?,
): VideoDetailUiModel {
    val mapped = remote.toUiModel()
    if (reservedPlayerCode != null && reservedPlayerCode !in mapped.availablePlayerCodes) {
        val localName = local.playerCodeToName[reservedPlayerCode] ?: reservedPlayerCode
        return mapped.copy(
            availablePlayerCodes = mapped.availablePlayerCodes + reservedPlayerCode,
            playerCodeToName = mapped.playerCodeToName + (reservedPlayerCode to localName),
            localOnlyPlayerCodes = mapped.localOnlyPlayerCodes + reservedPlayerCode,
        )
    }
    return mapped
}

// Clamps to [0, 10] and rounds to one decimal place.
private fun roundScore(raw: Double): Double {
    if (raw <= 0.0) return 0.0
    if (raw >= 10.0) return 10.0
    // Scaling by ten, rounding to the nearest integer and dividing back keeps one decimal: 8.46
    // gives 84.6, then 85.0, then 8.5.
    return kotlin.math.round(raw * 10.0) / 10.0
}

/**
 * Gives the label shown for a player's parse mode; toUiItem stores it as parseModeName.
 */
fun ParseMode.toDisplayName(): String = when (this) {
    ParseMode.Direct -> "直接播放"
    ParseMode.ClientScript -> "客户端解析"
    ParseMode.ServerSide -> "服务端解析"
}

/**
 * Rebuilds the domain detail from the UI model. Score is fixed at 0.0 because the UI model keeps
 * only the rounded string and float. Text cleaned by displayServerText and filtered tags stay in
 * their cleaned form. Players are rebuilt in availablePlayerCodes order: the name falls back to
 * the code, and isLocalOnly comes from localOnlyPlayerCodes.
 */
fun VideoDetailUiModel.toDomain(): VideoDetailWithPlayers {
    return VideoDetailWithPlayers(
        id = id,
        title = title,
        subTitle = subTitle,
        coverUrl = coverUrl,
        posterUrl = posterUrl,
        description = description,
        tags = tags.map { VideoStyleTag(name = it.name, isNavigable = it.isNavigable) },
        badgeTag = when (val tag = badgeTag) {
            // Member badges carry no id and Generic badges carry no level, so the missing side is
            // filled with an empty string.
            null -> null
            is FilmBadgeTag.Member -> HomeVideoTag(
                id = "",
                name = tag.name,
                levelId = tag.levelId,
            )
            is FilmBadgeTag.Generic -> HomeVideoTag(
                id = tag.id,
                name = tag.name,
                levelId = "",
            )
        },
        score = 0.0,
        totalEpisodes = totalEpisodes,
        isHot = isHot,
        isRecommend = isRecommend,
        isExclusive = isExclusive,
        players = availablePlayerCodes.map { code ->
            PlayerEntry(
                code = code,
                name = playerCodeToName[code] ?: code,
                isLocalOnly = code in localOnlyPlayerCodes,
                preload = playerCodeToPreload[code],
            )
        },
        alias = alias,
        currentEpisodes = currentEpisodes,
        isFinished = isFinished,
        categoryId = categoryId,
        categoryName = categoryName,
        typeNames = typeNames,
        area = area,
        language = language,
        year = year,
        director = director,
        actors = actors,
        updateSchedule = updateSchedule,
        playCount = playCount,
        collectCount = collectCount,
        scoreCount = scoreCount,
        quality = quality,
        keywords = keywords,
        customText = customText,
        defaultAspectRatio = defaultAspectRatio,
        seasons = seasons,
    )
}

/**
 * Maps the screen's five modes onto the three domain modes: ClientInject becomes ClientScript and
 * Local becomes Direct, so toUiMode never gives those two back.
 */
fun PlaybackParseMode.toDomainParseMode(): ParseMode = when (this) {
    PlaybackParseMode.Direct -> ParseMode.Direct
    PlaybackParseMode.ClientScript -> ParseMode.ClientScript
    PlaybackParseMode.ClientInject -> ParseMode.ClientScript
    PlaybackParseMode.ServerSide -> ParseMode.ServerSide
    PlaybackParseMode.Local -> ParseMode.Direct
}

fun VideoQuality.toUi(): VideoQualityUi {
    return VideoQualityUi(
        code = code,
        label = label,
        isVipOnly = isVipOnly,
        requiredLevelId = requiredLevelId,
    )
}

/**
 * Combines the domain player with a caller-chosen isLocal flag; the parse mode is stored twice, as
 * a display label and as the screen's own enum.
 */
fun Player.toUiItem(isLocal: Boolean): PlayerUiItem {
    return PlayerUiItem(
        id = id,
        playerName = playerName,
        playerCode = playerCode,
        sortOrder = sortOrder,
        parseModeName = parseMode.toDisplayName(),
        parseMode = parseMode.toUiMode(),
        parseScript = parseScript,
        isLocalOnly = isLocal,
    )
}

fun ParseMode.toUiMode(): PlaybackParseMode = when (this) {
    ParseMode.Direct -> PlaybackParseMode.Direct
    ParseMode.ClientScript -> PlaybackParseMode.ClientScript
    ParseMode.ServerSide -> PlaybackParseMode.ServerSide
}

/**
 * Server strings pass through displayServerText. Tags and type names that look like URLs are
 * dropped, and URL segments are stripped from the plain-text synopsis. availablePlayerCodes comes
 * from playerCodes, while the name, local-only and preload lookups are built from players. Preload
 * entries exist only for players whose preload is non-null.
 */
fun VideoDetailWithPlayers.toUiModel(): VideoDetailUiModel {
    // The score is rounded once so the text and the rating float always agree; for example, 8.46
    // shows as "8.5" with a rating of 8.5.
    val rounded = roundScore(score)
    return VideoDetailUiModel(
        id = id,
        title = displayServerText(title),
        subTitle = displayServerText(subTitle),
        isHot = isHot,
        isRecommend = isRecommend,
        isExclusive = isExclusive,
        coverUrl = coverUrl,
        posterUrl = posterUrl,
        description = stripUrlSegments(synopsisPlainText(description)),
        tags = tags.filterNot { isUrlLikeText(it.name) }.map { EpisodeTagUiModel(name = it.name, isNavigable = it.isNavigable) },
        badgeTag = when (val tag = badgeTag) {
            null -> null
            else -> toFilmBadgeTag(id = tag.id, name = tag.name, levelId = tag.levelId)
        },
        formattedScore = rounded.toString(),
        scoreValue = rounded.toFloat(),
        totalEpisodes = totalEpisodes,
        availablePlayerCodes = playerCodes,
        hasMultiplePlayers = hasMultiplePlayers,
        alias = displayServerText(alias),
        currentEpisodes = currentEpisodes,
        isFinished = isFinished,
        categoryId = categoryId,
        categoryName = displayServerText(categoryName),
        typeNames = typeNames.filterNot { isUrlLikeText(it) },
        area = displayServerText(area),
        language = displayServerText(language),
        year = year,
        director = displayServerText(director),
        actors = displayServerText(actors),
        updateSchedule = displayServerText(updateSchedule),
        playCount = playCount,
        collectCount = collectCount,
        scoreCount = scoreCount,
        quality = displayServerText(quality),
        keywords = keywords,
        playerCodeToName = players.associate { it.code to it.name },
        localOnlyPlayerCodes = players
            .filter { it.isLocalOnly }
            .map { it.code }
            .toSet(),
        playerCodeToPreload = players
            .mapNotNull { entry -> entry.preload?.let { entry.code to it } }
            .toMap(),
        customText = displayServerText(customText),
        defaultAspectRatio = defaultAspectRatio,
        seasons = seasons,
        episodeCountsUnknown = episodeCountsUnknown,
    )
}

/**
 * Adapts domain data to the UI-typed withPlayer overload, always flagging the player as local and
 * converting each episode with toUiItem.
 */
fun PlayCatalogUiModel.withPlayer(
    player: Player,
    episodes: List<Episode>,
): PlayCatalogUiModel =
    withPlayer(
        playerUi = player.toUiItem(isLocal = true),
        episodesUi = episodes.map { it.toUiItem() },
    )

/**
 * Replaces only the score, rating value and count, and goes through roundScore so a fresh rating
 * is formatted the same way as the initial load.
 */
fun VideoDetailUiModel.withUpdatedScore(
    rawScore: Double,
    scoreCount: Long,
): VideoDetailUiModel {
    val rounded = roundScore(rawScore)
    return copy(
        formattedScore = rounded.toString(),
        scoreValue = rounded.toFloat(),
        scoreCount = scoreCount,
    )
}

/**
 * The display label comes from episodeLabelOrFallback using the episode name and number. Each
 * quality keeps only its UI quality and the source's play URL; the rest of VideoSource is dropped.
 */
fun Episode.toUiItem(): EpisodeUiItem {
    return EpisodeUiItem(
        episodeNum = episodeNum,
        episodeName = episodeName,
        displayName = episodeLabelOrFallback(episodeName, episodeNum),
        qualities = qualities.map { quality ->
            EpisodeQualityUiModel(
                quality = quality.quality.toUi(),
                playUrl = quality.videoSource.playUrl,
            )
        },
        isVipOnly = false,
        isLocalPlayable = isLocalPlayable,
    )
}

fun VideoQualityUi.toDomain(): VideoQuality {
    return VideoQuality(
        code = code,
        label = label,
        isVipOnly = isVipOnly,
        requiredLevelId = requiredLevelId,
    )
}

/**
 * Each key of playerEpisodes becomes the playerCode for that player's episodes. videoId is passed
 * down so every rebuilt VideoSource points to this catalog's video.
 */
fun PlayCatalogUiModel.toDomain(): PlayCatalog {
    return PlayCatalog(
        videoId = videoId,
        players = players.map { it.toDomain() },
        playerEpisodes = playerEpisodes.mapValues { (playerCode, episodes) ->
            episodes.map { it.toDomain(videoId = videoId, playerCode = playerCode) }
        },
    )
}

/**
 * Only whether a local source exists survives, as isLocal; the source object itself is not
 * carried into the UI model.
 */
fun ResolvedQualityOption.toUiModel(): QualityOptionUiModel {
    return QualityOptionUiModel(
        quality = quality.toUi(),
        playUrl = playUrl,
        headers = headers,
        isLocal = localSource != null,
        localPartId = localPartId,
        urlExpiresAtEpochMs = urlExpiresAtEpochMs,
        parseMode = parseMode,
        isTrial = isTrial,
        exchangedAtEpochMs = exchangedAtEpochMs,
        scriptFromExchange = scriptFromExchange,
    )
}

fun PlayerUiItem.toDomain(): Player {
    return Player(
        id = id,
        playerName = playerName,
        playerCode = playerCode,
        null,
        sortOrder = sortOrder,
        parseMode = parseMode.toDomainParseMode(),
        parseScript = parseScript,
        false,
        isLocalOnly = isLocalOnly,
    )
}

/**
 * Passes the episode's own number and name down so every rebuilt VideoSource matches its episode.
 */
fun EpisodeUiItem.toDomain(videoId: String, playerCode: String): Episode {
    return Episode(
        episodeNum = episodeNum,
        episodeName = episodeName,
        qualities = qualities.map { it.toDomain(videoId = videoId, playerCode = playerCode, episodeNumber = episodeNum, episodeName = episodeName) },
        isLocalPlayable = isLocalPlayable,
    )
}

/**
 * The UI kept only quality and play URL, so the source is rebuilt with a fixed 0L first argument
 * and source type M3u8, whatever the original type was. Video, player and episode identity come
 * from the caller.
 */
fun EpisodeQualityUiModel.toDomain(
    videoId: String,
    playerCode: String,
    episodeNumber: Int,
    episodeName: String,
): EpisodeQuality {
    return EpisodeQuality(
        quality = quality.toDomain(),
        videoSource = VideoSource(
            0L,
            videoId = videoId,
            playerCode = playerCode,
            sourceType = SourceType.M3u8,
            quality = quality.toDomain(),
            episodeNum = episodeNumber,
            episodeName = episodeName,
            playUrl = playUrl,
        ),
    )
}

/**
 * localSource is always null here and isLocal is not read, so an option converted back to
 * domain never points at a cached source, even if it was built from one.
 */
fun QualityOptionUiModel.toDomain(): ResolvedQualityOption {
    return ResolvedQualityOption(
        quality = quality.toDomain(),
        playUrl = playUrl,
        headers = headers,
        localSource = null,
        localPartId = localPartId,
        urlExpiresAtEpochMs = urlExpiresAtEpochMs,
        parseMode = parseMode,
        isTrial = isTrial,
        exchangedAtEpochMs = exchangedAtEpochMs,
        scriptFromExchange = scriptFromExchange,
    )
}

/**
 * Domain danmaku to UI models, one for one and in order. An advanced entry carries a `mode=7`
 * payload that is parsed into its positioned spec (null when the payload is invalid); the effect
 * name maps leniently, so an unknown name gives NONE.
 */
fun List<Danmaku>.toUiModels(): List<DanmakuUiModel> = map { danmaku ->
    DanmakuUiModel(
        id = danmaku.id,
        content = danmaku.content,
        timeMs = danmaku.timeMs,
        color = danmaku.color,
        fontSize = danmaku.fontSize,
        location = when (danmaku.type) {
            DanmakuType.Scroll -> DanmakuLocation.NORMAL
            DanmakuType.Top -> DanmakuLocation.TOP
            DanmakuType.Bottom -> DanmakuLocation.BOTTOM
        },
        isSelf = danmaku.isSelf,
        authorId = danmaku.author,
        canReport = danmaku.canReport,
        canBlock = danmaku.canBlock,
        reportableTarget = danmaku.reportableTarget,
        likes = danmaku.likes,
        liked = danmaku.liked,
        positioned = if (danmaku.advanced) BilibiliMode7Parser.parse(danmaku.content, danmaku.fontSize) else null,
        skinId = danmaku.skinId,
        effect = DanmakuEffect.parseLenient(danmaku.effect),
    )
}
