package com.yy.myuko.shared.domain.playback.usecase

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.playback.DecodeCapability
import com.yy.myuko.shared.domain.playback.isTooHeavy
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.model.ResolvedQualityOption

/**
 * 자동 화질 교환 장애 시 폴백 화질 선택.
 *
 * - 발동 조건은 [eligible], 대상 선택은 [fallbackIndex].
 * - VIP 전용 화질, 표시 전용(rank≤0) 화질 및 디코더 부하가 높은 화질은 후보에서 제외한다.
 */
object AutoQualityExchangeFallback {

    /** 폴백을 발동할 장애인지: HTTP 5xx(연결 단계 원인 제외), 잘못된 재생 URL, 파싱 실패. */
    fun eligible(error: PlaybackError): Boolean = when (error) {
        is PlaybackError.Generic ->
            (error.error as? GenericError.Network.Http)?.code in 500..599
        is PlaybackError.Load.Failed -> {
            val detail = error.detail
            // A load failure with no detail never triggers fallback. Connection-stage causes are
            // matched by simple class name.
            detail != null &&
                detail.httpStatusCode in 500..599 &&
                detail.causeClass !in RESOLVE_CONNECTION_CAUSE_CLASSES
        }
        PlaybackError.Quality.InvalidPlayUrl -> true
        is PlaybackError.Load.ParseFailed -> true
        else -> false
    }

    /**
     * 장애가 난 화질 대신 쓸 옵션 인덱스를 고른다. null 이면 폴백 없음.
     * 실패 화질이 rank≤0 이면 후보 중 최고 화질, 아니면 실패 화질 미만 중 최대 → 없으면 초과 중 최소.
     */
    fun fallbackIndex(
        options: List<ResolvedQualityOption>,
        failedIndex: Int,
        decodeCapability: DecodeCapability,
    ): Int? {
        // An out-of-range failedIndex yields null rather than throwing.
        val failed = options.getOrNull(failedIndex)?.quality ?: return null
        val candidates = options.indices.filter { i ->
            val q = options[i].quality
            // Options with the same code as the failed one are skipped, so a duplicate of the
            // failed quality is never chosen.
            i != failedIndex &&
                !q.sameCodeAs(failed) &&
                !q.isVipOnly &&
                q.rank > 0 &&
                !decodeCapability.isTooHeavy(q)
        }
        // A display-only failure has no usable rank to compare against.
        if (failed.rank <= 0) {
            // 실패 화질이 표시 전용(rank≤0) → 후보 중 가장 높은 화질로.
            return candidates.maxByOrNull { options[it].quality.rank }
        }
        val downward = candidates.filter { options[it].quality.rank < failed.rank }
        // With ranks 360/720/1080 and 1080 failed, this picks 720. If 360 failed, it steps up to
        // 720. No candidates gives null.
        return downward.maxByOrNull { options[it].quality.rank }
            ?: candidates.filter { options[it].quality.rank > failed.rank }
                .minByOrNull { options[it].quality.rank }
    }

    /** 장애 종류를 나타내는 짧은 코드 문자열. */
    fun reasonCode(error: PlaybackError): String = when (error) {
        is PlaybackError.Generic ->
            "http" + ((error.error as? GenericError.Network.Http)?.code ?: 0)
        is PlaybackError.Load.Failed -> "load_http" + (error.detail?.httpStatusCode ?: 0)
        PlaybackError.Quality.InvalidPlayUrl -> "invalid_url"
        is PlaybackError.Load.ParseFailed -> "parse"
        else -> "other"
    }

    /** 연결 단계 실패로 보는 예외 클래스 이름. 이 원인의 로드 실패는 폴백을 발동하지 않는다. */
    private val RESOLVE_CONNECTION_CAUSE_CLASSES = setOf(
        "ConnectException",
        "SocketException",
        "SocketTimeoutException",
        "ConnectTimeoutException",
        "HttpRequestTimeoutException",
        "UnknownHostException",
        "UnresolvedAddressException",
    )
}
