package com.garlenex.player.source

import org.junit.Assert.assertEquals
import org.junit.Test

class SourceRouterTest {
    @Test
    fun schemeWinsOverExtensionAndQueryIsIgnored() {
        assertEquals(SourceType.LUA_SCRIPT, SourceRouter.detect("lua:site/x.m3u8"))
        assertEquals(SourceType.OWN_ZQMF, SourceRouter.detect("zqmf://v/1"))
        assertEquals(SourceType.THIRD_PARTY_HLS, SourceRouter.detect("https://cdn.test/a/index.M3U8?t=1#x"))
        assertEquals(SourceType.THIRD_PARTY_DIRECT, SourceRouter.detect("https://cdn.test/a.mp4"))
        assertEquals(SourceType.UNKNOWN, SourceRouter.detect("https://cdn.test/a.b/video"))
    }
}
