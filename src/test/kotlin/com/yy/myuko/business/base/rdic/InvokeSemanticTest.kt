/*
 * Checks invokeSemantic, which sends an operation through a SemanticInvoker and decodes the reply
 * with a kotlinx serializer. Replies answers calls from a fixed queue and records the
 * authorization each call carried. Session hands out a token that turns from old to new on
 * renewal. Together they cover decoding that skips unknown fields, service errors that keep their
 * code and message, a single renewal after a 401, refusal without a session, and a null invoker.
 */
package com.yy.myuko.business.base.rdic

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Test

class InvokeSemanticTest {
    @Serializable
    data class Coins(val balance: Int)

    private class Replies(vararg replies: RdicResponse) : SemanticInvoker {
        /**
         * Each invoke takes the next queued reply. A call past the end makes removeFirst throw, so
         * each test queues exactly the replies its sent calls need.
         */
        val queue = ArrayDeque(replies.toList())
        val authorizations = mutableListOf<String?>()
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            authorizations += authorization
            return queue.removeFirst()
        }
    }

    private class Session : RdicSessionAuthority {
        var token = "old"
        override suspend fun authorization(): String? = token
        /**
         * Renewal always succeeds, so the retried call carries "new".
         */
        override suspend fun renewAfterUnauthorized(): Boolean { token = "new"; return true }
    }

    @Test
    fun answersDecodeAndServiceErrorsKeepTheirCode() = runBlocking {
        val ok = Replies(RdicResponse(200, """{"balance":7,"extra":1}"""))
        assertEquals(Coins(7), ok.invokeSemantic("coin.balance", "{}", Coins.serializer(), isIncognite = true).getOrNull())
        val refused = Replies(RdicResponse(400, """{"code":4210,"message":"金币不足"}"""))
        val error = refused.invokeSemantic("coin.spend", "{}", Coins.serializer(), isIncognite = true).leftOrNull() as DomainError.Network.Http
        assertEquals(4210, error.code)
        assertEquals("金币不足", error.description)
        assertEquals(DomainError.Serialization, Replies(RdicResponse(200, "not json")).invokeSemantic("x", "{}", Coins.serializer(), isIncognite = true).leftOrNull())
    }

    @Test
    fun sessionRulesAndMissingChannel() = runBlocking {
        // A 401 renews the session once and sends the call again with the new authorization.
        val replies = Replies(RdicResponse(401, ""), RdicResponse(200, """{"balance":1}"""))
        assertEquals(Coins(1), replies.invokeSemantic("coin.balance", "{}", Coins.serializer(), Session()).getOrNull())
        assertEquals(listOf("old", "new"), replies.authorizations)
        // Without a session a non-incognito call is refused before it is sent.
        assertEquals(DomainError.Network.Unauthorized, Replies().invokeSemantic("me", "{}", Coins.serializer()).leftOrNull())
        val none: SemanticInvoker? = null
        // A null invoker means there is no channel at all, so the call fails as ServiceUnreachable
        // without any reply being consumed.
        assert(none.invokeSemantic("x", "{}", Coins.serializer(), isIncognite = true).leftOrNull() is DomainError.Network.NoConnection.ServiceUnreachable)
    }
}
