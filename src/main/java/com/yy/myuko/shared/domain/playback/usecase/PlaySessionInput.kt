/*
 * Defines the session snapshot and the helpers that read it. selectedQualityIndex defaults to the
 * parsed result's index, or to 0 without one. qualityResultForResolve returns the snapshot's
 * quality list, optionally without inline responses. presetAdToken reads the request token.
 * resolvedOrRemotePlaySource chooses between reusing the parsed result and resolving remotely.
 */
package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.shared.domain.playback.model.PlayCatalog
import com.yy.myuko.shared.domain.playback.model.QualityListResult
import com.yy.myuko.shared.domain.playback.model.ResolvedPlaySource
import com.yy.myuko.shared.domain.playback.model.VideoQuality
import com.yy.myuko.shared.domain.playback.model.toPlayable

/**
 * 一次起播会话的入参快照：请求（视频与广告凭据）、取到的清晰度列表、已解析的播放结果与选中档、会话设置。
 * 供 [ResolvePlaySourceUseCase.resolvePrepared] 的快照模式与 [ResolvePlaySourceUseCase.resolveWithPresetToken] 使用。
 */
data class PlaySessionInput(
    val request: Request,
    val qualityResult: QualityListResult,
    val playResults: ResolvedPlaySource? = null,
    val selectedQualityIndex: Int = playResults?.selectedQualityIndex ?: 0,
    val settings: Settings = Settings(),
) {
    /** [adToken] 为请求里预置的广告令牌（看完广告后带回）。 */
    data class Request(
        val videoId: String,
        val adSignature: String? = null,
        val adToken: String? = null,
    )

    /** 会话设置里保存的广告令牌。 */
    data class Settings(val adToken: String? = null)
}

/** 画质的固定规则。 */
object VideoQualityRules {
    /** 未指定画质时按此档解析。 */
    val DEFAULT_QUALITY: VideoQuality = VideoQuality("720P")
}

/** 快照里的清晰度列表；[resolveUseInlineRes] 为 false 时不带内联（注入）响应。 */
internal fun ResolvePlaySourceUseCase.qualityResultForResolve(
    catalog: PlayCatalog,
    input: PlaySessionInput,
    quality: VideoQuality?,
    quiet: Boolean,
    resolveUseInlineRes: Boolean? = null,
): QualityListResult {
    // Only an explicit false strips injectedHttp. A null value keeps the snapshot as is.
    val result = input.qualityResult.let { if (resolveUseInlineRes == false) it.copy(injectedHttp = emptyList()) else it }
    if (!quiet) {
        logger.i {
            "resolve-snapshot video=${input.request.videoId} q=${quality?.code} " +
                "qualities=${result.qualities.size} inline=${resolveUseInlineRes ?: "-"} players=${catalog.players.size}"
        }
    }
    return result
}

/** 请求里预置的广告令牌。 */
internal fun presetAdToken(input: PlaySessionInput): String? = input.request.adToken

/** 已有可播的解析结果且选中档有效时直接复用（[forceRemote] 时不复用），否则按 [qualityResult] 现解。 */
internal fun resolvedOrRemotePlaySource(
    playResults: ResolvedPlaySource?,
    selectedQualityIndex: Int,
    forceRemote: Boolean,
    qualityResult: QualityListResult,
): PreparedPlaySource {
    // getOrNull sends both a missing parse and an out-of-range index to Remote. For example, index
    // 3 with three options resolves remotely.
    val option = playResults?.qualityOptions?.getOrNull(selectedQualityIndex)
    // The Ready result has its playable rebuilt from the chosen option, so it matches the copied
    // selected index.
    if (forceRemote || option == null) return PreparedPlaySource.Remote(qualityResult)
    return PreparedPlaySource.Ready(
        playResults.copy(selectedQualityIndex = selectedQualityIndex, currentPlayable = option.toPlayable()),
    )
}
