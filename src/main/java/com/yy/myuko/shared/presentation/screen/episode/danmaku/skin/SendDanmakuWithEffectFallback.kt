package com.yy.myuko.shared.presentation.screen.episode.danmaku.skin

import arrow.core.Either
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.DanmakuSkinKind
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.domain.danmaku.usecase.SendDanmakuUseCase
import org.koin.mp.KoinPlatform

/**
 * Sends [input]. When the server refuses its skin and that skin is an effect, [guard] takes the
 * refusal, [onSendFallback] is told, and the danmaku goes out again without a skin. A danmaku that
 * went out is recorded with [recordSentSelection] as (skin sent, skin picked).
 */
suspend fun sendDanmakuWithEffectFallback(
    input: SendDanmakuInput,
    guard: DanmakuSkinSendGuard,
    recordSentSelection: (String?, String?) -> Unit,
    onSendFallback: () -> Unit,
    send: suspend (SendDanmakuInput) -> Either<DanmakuError, String> = { KoinPlatform.getKoin().get<SendDanmakuUseCase>()(it) },
): Either<DanmakuError, String> {
    val sourceSkinId = input.skinId
    val first = send(input)
    val refused = first.leftOrNull() as? DanmakuError.SkinNotAllowed
    if (refused == null || sourceSkinId == null || !isEffectSkin(sourceSkinId)) {
        return first.onRight { recordSentSelection(sourceSkinId, sourceSkinId) }
    }
    guard.onSendFailed(refused)
    onSendFallback()
    return send(input.copy(skinId = null)).onRight { recordSentSelection(null, sourceSkinId) }
}

/** An effect skin: of the effect kind, or one of the app's own effects. */
private fun isEffectSkin(skinId: String): Boolean =
    skinId.startsWith("builtin-fx-") || danmakuSkinOfId(skinId)?.resolvedKind == DanmakuSkinKind.Effect
