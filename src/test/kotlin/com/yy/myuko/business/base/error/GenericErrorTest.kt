/*
 * Checks how DomainError values become GenericError values, and which load-failure texts go with
 * them. toGenericError keeps a server business code with its message, and marks a plain HTTP
 * status as not a business code. Each mapping is passed to UserFacingErrors.listener. Because that
 * listener is a shared static hook, clear resets it after each test.
 */
package com.yy.myuko.business.base.error

import arrow.core.left
import com.yy.myuko.business.base.rdic.isRdicOpNotRegistered
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GenericErrorTest {
    @After
    fun clear() {
        UserFacingErrors.listener = null
    }

    @Test
    fun domainErrorsMapToUserFacingErrorsAndAreReported() {
        val seen = mutableListOf<Pair<DomainError, GenericError>>()
        // Records every domain and generic pair. The last assert checks only the first two, which
        // come from the two Http conversions in the order they run: the business error first, then
        // 503.
        UserFacingErrors.listener = { d, g -> seen += d to g }
        val business = DomainError.Network.Http(4210, "金币不足")
        val mapped = business.toGenericError() as GenericError.Network.Http
        assertTrue(mapped.serverBusinessCode)
        assertEquals("金币不足", mapped.message)
        assertFalse((DomainError.Network.Http(503).toGenericError() as GenericError.Network.Http).serverBusinessCode)
        assertTrue(DomainError.Network.NoConnection.ResultUncertain().toGenericError() is GenericError.Network.NoConnection)
        assertEquals(GenericError.Serialization, DomainError.Serialization.left().mapLeftGenericError().leftOrNull())
        assertEquals(listOf(business, DomainError.Network.Http(503)), seen.take(2).map { it.first })
    }

    @Test
    fun loadFailureTextsFollowTheErrorKind() {
        assertEquals("无法连接至异次元世界~", GenericError.Network.NoConnection.friendlyLoadErrorMessage())
        assertEquals("服务繁忙，请稍后重试", friendlyLoadErrorMessage(GenericError.Network.Http(503)))
        // A 5xx code carried by the service's business logic is not "busy".
        assertEquals("加载失败，请点击刷新重试", GenericError.Network.Http(503, serverBusinessCode = true).friendlyLoadErrorMessage())
        assertTrue("GET http 500".isTechnicalHttpText())
        assertFalse(isTechnicalHttpText("网络不太稳定"))
        assertTrue(DomainError.Network.Http(404, "x: op not registered").isRdicOpNotRegistered())
    }
}
