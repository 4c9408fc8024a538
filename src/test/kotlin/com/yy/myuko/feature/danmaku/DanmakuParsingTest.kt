/*
 * Checks that a parsed positioned danmaku moves from its start point to its end point over time
 * and then disappears, that blank text is refused, and that emote tokens become spans only for
 * codes the emote set knows.
 */
package com.yy.myuko.feature.danmaku

import com.yy.myuko.feature.danmaku.api.BilibiliMode7Parser
import com.yy.myuko.feature.danmaku.api.frameAt
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteParser
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSpan
import com.yy.myuko.feature.danmaku.emote.DefaultDanmakuEmoteSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DanmakuParsingTest {
    @Test
    fun mode7MovesFromStartToEndOverTheMoveDuration() {
        // The second argument to parse is 25.
        val spec = BilibiliMode7Parser.parse("""[0.5,"10","1-0",4,"hi",0,0,"100","10",2000,1000,1]""", 25)!!
        assertEquals(336f, spec.startX, 0.01f)
        val start = spec.frameAt(1000)!!
        // At 1000 ms the frame sits at the start position.
        assertEquals(336f, start.x, 0.01f)
        val end = spec.frameAt(3000)!!
        // By 3000 ms it has reached the end position with alpha 0.25.
        assertEquals(100f, end.x, 0.01f)
        assertEquals(0.25f, end.alpha, 0.01f)
        // Past its lifetime there is no frame.
        assertNull(spec.frameAt(4001))
        // Text of only spaces makes the parse give null.
        assertNull(BilibiliMode7Parser.parse("""[0,0,"1",4,"   "]""", 25))
    }

    @Test
    fun emoteTokensNeedAKnownCode() {
        val spans = DanmakuEmoteParser.parse("a[heart]b[nope][star]", DefaultDanmakuEmoteSet)
        // Offsets are start-inclusive and end-exclusive: [heart] covers 1 to 8, [nope] is skipped,
        // and [star] covers 15 to 21.
        assertEquals(listOf(DanmakuEmoteSpan(1, 8, "heart"), DanmakuEmoteSpan(15, 21, "star")), spans)
    }
}
