/*
 * fromUrl keeps videoId and appId from a query that has a bare flag and a trailing ampersand, and
 * it turns the URL's host and port into an https key-server base.
 */
package com.garlenex.player.zqmf

import org.junit.Assert.assertEquals
import org.junit.Test

class ZqmfPlayInfoTest {
    @Test
    fun trailingAmpersandOrBareFlagDoesNotRejectACompleteUrl() {
        val info = ZqmfPlayInfo.fromUrl("zqmf://key.example:8443/play?videoId=v1&flag&appId=a1&appSecret=s1&")
        assertEquals("v1", info.videoId)
        assertEquals("a1", info.appId)
        assertEquals("https://key.example:8443", info.keyServer)
    }
}
