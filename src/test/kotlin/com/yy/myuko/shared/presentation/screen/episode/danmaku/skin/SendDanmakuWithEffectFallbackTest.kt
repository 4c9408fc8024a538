/*
 * Checks the skin send path with in-memory lambdas. DanmakuSkinSendGuard decides before sending
 * whether a skin may go out. sendDanmakuWithEffectFallback sends and, when the server refuses the
 * skin, sends again without it. SentDanmakuSkinStore puts a recorded effect back on one's own
 * danmaku. Each test builds its own guard or store, so state carries over only within a test, such
 * as the refusal the first test reads back at its end.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.skin

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.feature.danmaku.api.DanmakuLocation
import com.yy.myuko.feature.danmaku.effect.DanmakuEffect
import com.yy.myuko.shared.domain.danmaku.error.DanmakuError
import com.yy.myuko.shared.domain.danmaku.model.SendDanmakuInput
import com.yy.myuko.shared.domain.episode.model.EpisodeKey
import com.yy.myuko.shared.presentation.screen.episode.model.DanmakuUiModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sending a danmaku with a skin: the send-time gate, the fallback of a refused effect and the effect kept on one's own danmaku. */
class SendDanmakuWithEffectFallbackTest {
    private val glow = "builtin-fx-glow"
    private val input = SendDanmakuInput(EpisodeKey("v1", "line1", "第1集", 1), "好看", 1_000L, skinId = glow)

    @Test
    fun refusedEffectGoesOutPlainAndIsRefusedFromThenOn() = runBlocking {
        val sent = mutableListOf<String?>()
        val records = mutableListOf<Pair<String?, String?>>()
        val tips = mutableListOf<String>()
        var fallbacks = 0
        val guard = DanmakuSkinSendGuard(hasBenefit = { false }, skinOf = { null }, onSkinRefused = { tips += it })
        assertTrue(guard.allowBeforeSend(glow))

        // The send lambda refuses any request carrying a skin and accepts a plain one as d1, so
        // exactly one refusal and one plain resend are expected.
        val result = sendDanmakuWithEffectFallback(
            input = input,
            guard = guard,
            recordSentSelection = { skinId, sourceSkinId -> records += skinId to sourceSkinId },
            onSendFallback = { fallbacks++ },
            send = { request ->
                sent += request.skinId
                if (request.skinId != null) DanmakuError.SkinNotAllowed("4316").left() else "d1".right()
            },
        )

        assertEquals(Either.Right("d1"), result)
        assertEquals(listOf(glow, null), sent)
        // Only the plain send that went through is recorded, pairing the sent skin null with the
        // source skin glow.
        assertEquals(listOf<Pair<String?, String?>>(null to glow), records)
        assertEquals(1, fallbacks)
        assertEquals(listOf("该皮肤暂不可用"), tips)
        // The guard remembers the refusal, so the same skin that passed before the send is now
        // blocked.
        assertFalse(guard.allowBeforeSend(glow))
    }

    @Test
    fun unownedSkinIsDroppedBeforeSendAndOtherFailuresAreNotTheGuards() {
        val guard = DanmakuSkinSendGuard(hasBenefit = { it == "danmaku.skin.s1" }, skinOf = { null }, onSkinRefused = {})
        assertTrue(guard.allowBeforeSend("s1"))
        assertFalse(guard.allowBeforeSend("s2"))
        // A null skin is a plain danmaku and passes even with no benefit.
        assertTrue(guard.allowBeforeSend(null))
        // A rate limit is not a skin refusal, so the guard answers false for it.
        assertFalse(guard.onSendFailed(DanmakuError.RateLimited(5)))
    }

    @Test
    fun ownDanmakuOfARecordedEffectSkinGetTheEffectBack() {
        val store = SentDanmakuSkinStore()
        store.record(glow, glow)
        fun danmaku(id: String, self: Boolean) =
            DanmakuUiModel(id = id, content = "x", timeMs = 0, color = "#FFFFFF", fontSize = 25, location = DanmakuLocation.NORMAL, isSelf = self, skinId = glow)

        // Both danmaku carry the recorded skin and differ only in isSelf, so only the own one gets
        // GLOW.
        val applied = store.applyTo(listOf(danmaku("mine", true), danmaku("theirs", false)))

        assertEquals(DanmakuEffect.GLOW, applied[0].effect)
        assertEquals(DanmakuEffect.NONE, applied[1].effect)
    }
}
