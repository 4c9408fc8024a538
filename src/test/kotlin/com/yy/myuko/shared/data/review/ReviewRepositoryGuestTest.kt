package com.yy.myuko.shared.data.review

import arrow.core.getOrElse
import backend.BackendServer
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.component.ktor.addressing.rdic.rdicSemanticPath
import com.yy.myuko.shared.data.auth.AuthSessionManager
import com.yy.myuko.shared.data.auth.local.AuthSettings
import com.yy.myuko.shared.data.review.api.ReviewApi
import com.yy.myuko.shared.data.review.repository.ReviewRepositoryImpl
import com.yy.myuko.shared.domain.review.model.ReviewRating
import com.yy.myuko.shared.domain.review.model.ReviewSortType
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

/** A signed-out reader gets a film's review overview and list from the backend stand-in; writing still needs a session. */
class ReviewRepositoryGuestTest {
    private val invoker = object : SemanticInvoker {
        override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
            val request = HttpRequest.newBuilder(URI(server.baseUrl + rdicSemanticPath(op)))
                .header("X-ZQ-Semantic-Op", op).header("Content-Type", "application/json")
                .apply { authorization?.let { header("Authorization", it) } }
                .POST(HttpRequest.BodyPublishers.ofString(params ?: "{}")).build()
            return http.send(request, HttpResponse.BodyHandlers.ofString()).let { RdicResponse(it.statusCode(), it.body()) }
        }
    }
    private val session = AuthSessionManager(AuthSettings(object : Settings.Factory {
        override fun create(name: String?): Settings = PropertiesSettings(Properties())
    }, null))
    private val repository = ReviewRepositoryImpl(ReviewApi(invoker, session)) { null }

    @Test
    fun signedOutReaderSeesOthersReviewsButCannotSubmit() = runBlocking {
        suspend fun call(op: String, params: String): JsonObject =
            invoker.invokeSemantic(op, params, JsonObject.serializer(), session, true).getOrElse { error("$op: $it") }
        call("auth.register", """{"account":"rita","password":"secret1"}""")
        val reply = call("auth.login", """{"account":"rita","password":"secret1","deviceId":"d1"}""")
        session.onLoggedIn(reply["userId"]!!.jsonPrimitive.content, reply["accessToken"]!!.jsonPrimitive.content, null, null, null)
        repository.submitReview("101", ReviewRating.Good, "好看").getOrElse { error("$it") }
        session.onLoggedOut()

        val overview = repository.getOverview("101").getOrElse { error("$it") }
        assertEquals(1, overview.reviewCount)
        assertEquals(null, overview.myReview)
        val page = repository.getReviews("101", 1, 20, ReviewSortType.Latest).getOrElse { error("$it") }
        assertEquals(listOf("好看"), page.reviews.map { it.content })
        assertEquals(DomainError.Network.Unauthorized, repository.submitReview("101", ReviewRating.Poor, "匿名").leftOrNull())
    }

    companion object {
        private val http: HttpClient = HttpClient.newHttpClient()
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
