/*
 * Runs the app's data-layer API classes against BackendServer over HTTP. One server is started
 * before the class runs and stopped after it. Each test uses a StandInClient invoker and session;
 * login registers an account and puts the server's token into the session. call decodes a raw
 * operation's reply into a given type and throws, naming the op, on an error. The tests cover
 * catalogue, search and episode media lookup, per-user stored state, and card redemption along
 * with the error envelopes for bad input.
 */
package com.yy.myuko.shared.data

import arrow.core.getOrElse
import backend.BackendServer
import com.yy.myuko.api.response.ApiException
import com.yy.myuko.api.response.ApiResponse
import com.yy.myuko.api.response.mapBusinessCodeToException
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.rdic.getRdicParamsJson
import com.yy.myuko.business.base.rdic.invokeSemantic
import com.yy.myuko.shared.data.cardredeem.api.CardRedeemApi
import com.yy.myuko.shared.data.cardredeem.error.CardRedeemError
import com.yy.myuko.shared.data.category.api.CategoryApi
import com.yy.myuko.shared.data.coin.api.CoinApi
import com.yy.myuko.shared.data.coin.mapper.toDomain
import com.yy.myuko.shared.data.comment.model.CommentListApiData
import com.yy.myuko.shared.data.comment.model.CommentListRequest
import com.yy.myuko.shared.data.comment.model.CreateCommentApiData
import com.yy.myuko.shared.data.favorite.model.FavoriteStatusApiData
import com.yy.myuko.shared.data.favorite.model.FavoriteStatusRequest
import com.yy.myuko.shared.data.interaction.api.InteractionApi
import com.yy.myuko.shared.data.search.api.SearchApi
import com.yy.myuko.shared.data.subscription.api.SubscriptionApi
import com.yy.myuko.shared.data.subscription.model.MySubscriptionsRequest
import com.yy.myuko.shared.data.video.model.VideoInfoApiData
import com.yy.myuko.testing.StandInClient
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The app's own data-layer API classes against the backend stand-in (stubs/backend), over HTTP as HttpRdicLink sends. */
class BackendStandInTest {
    /**
     * Built from the companion's server, so every test talks to the same running server.
     */
    private val invoker = StandInClient.overHttp(server)
    /**
     * JUnit creates a new instance per test method, so each test starts with its own session and a
     * login does not carry over.
     */
    private val session = StandInClient.session()

    /**
     * reified T lets the serializer be found at the call site, and a Left result becomes an
     * exception naming op.
     */
    private suspend inline fun <reified T> call(op: String, params: String): T =
        invoker.invokeSemantic(op, params, kotlinx.serialization.serializer<T>(), session, true).getOrElse { error("$op: $it") }

    /** Registers [account] and logs in: the session then carries the server's token. */
    private suspend fun login(account: String) = StandInClient.login(invoker, session, account)

    @Test
    fun catalogueSearchAndEpisodePlaySource() = runBlocking {
        // With no argument getTypes returns the three top-level names; with categoryId "2" it
        // returns one sub-type.
        val types = CategoryApi(invoker, session).getTypes().getOrElse { error("$it") }
        assertEquals(listOf("电影", "剧集", "动漫"), types.types.map { it.name })
        assertEquals(listOf("国产剧"), CategoryApi(invoker, session).getTypes(categoryId = "2").getOrElse { error("$it") }.types.map { it.name })
        val search = SearchApi(invoker, session)
        assertEquals(listOf("小城故事"), search.searchVideos("小城", 1, 10, "", "").getOrElse { error("$it") }.videos.map { it.title })
        // A page size of 1 yields one video on the page, while pageinfo.total still reports both
        // matches.
        val films = search.searchVideos("冒险", 1, 1, "hottest", "").getOrElse { error("$it") }
        assertEquals(listOf("星之旅人") to 2, films.videos.map { it.title } to films.pageinfo!!.total)
        // The last argument "1" filters out the match found above, so the same keyword returns
        // nothing.
        assertEquals(0, search.searchVideos("小城", 1, 10, "", "1").getOrElse { error("$it") }.videos.size)
        val detail = call<VideoInfoApiData>("video.detail", """{"videoId":"201"}""")
        assertEquals(3, detail.video.totalEpisodes)
        // Episodes are read as raw JSON text so that a regex can pull out the media URL.
        val source = call<JsonObject>("resolve.episodes", """{"videoId":"201"}""").let { it["episodes"].toString() }
        val url = Regex("http://[^\"]+\\.wav").find(source)!!.value
        // Fetches the media with the JDK HttpClient directly, outside the invoker.
        val media = http.send(HttpRequest.newBuilder(URI(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body()
        // A WAV file begins with the RIFF tag, so the first four bytes show real media came back.
        assertEquals("RIFF", String(media, 0, 4))
    }

    @Test
    fun loginThenSubscriptionsLikesFavoritesAndCommentsAreStored() = runBlocking {
        // The session now carries alice's token for the calls below.
        login("alice")
        SubscriptionApi(invoker, session).setSubscribed("202", true).getOrElse { error("$it") }
        val mine = SubscriptionApi(invoker, session).getMySubscriptions(MySubscriptionsRequest()).getOrElse { error("$it") }
        assertEquals(listOf("202"), mine.list!!.map { it.id })
        val interaction = InteractionApi(invoker, session)
        interaction.operate("301", 1, 1).getOrElse { error("$it") }
        // The operation on 301 shows up in likedStatus, while 101 was never touched and reads
        // false.
        assertEquals(mapOf("301" to true, "101" to false), interaction.likedStatus(listOf("301", "101"), 1).getOrElse { error("$it") }.statusMap)
        call<JsonObject>("favorite.add", """{"targetId":"101","targetType":1}""")
        val status = call<FavoriteStatusApiData>("favorite.status",
            getRdicParamsJson().encodeToString(FavoriteStatusRequest.serializer(), FavoriteStatusRequest(listOf("101", "102"), 1)))
        assertEquals(mapOf("101" to true, "102" to false), status.statusMap)
        val posted = call<CreateCommentApiData>("comment.create", """{"videoId":"101","episodeNum":1,"content":"好看"}""")
        val listed = call<CommentListApiData>("comment.list",
            getRdicParamsJson().encodeToString(CommentListRequest.serializer(), CommentListRequest("101", 1)))
        // The listed comment has the id that create returned and the posted content.
        assertEquals(listOf(posted.comment.id to "好看"), listed.comments.map { it.id to it.content })
    }

    @Test
    fun cardCodeCreditsCoinsOnceAndBadInputGetsTheErrorEnvelope() = runBlocking {
        // Before any login the coin records call is refused as Unauthorized.
        assertEquals(DomainError.Network.Unauthorized, CoinApi(invoker, session).getCoinRecords(1, 10, 0).leftOrNull())
        login("bob")
        val cards = CardRedeemApi(invoker, session)
        assertEquals(100L, cards.redeem("COIN-100-AAAA", null).getOrElse { error("$it") }.coinAmount)
        // A second redeem of the same code fails, and the server's message maps to
        // CardRedeemError.Unknown.
        assertEquals(CardRedeemError.Unknown("card code already used"), cards.redeem("COIN-100-AAAA", null).leftOrNull())
        // The card's coins are income (type 1), under an id the app reads as a number.
        val income = CoinApi(invoker, session).getCoinRecords(1, 10, 1).getOrElse { error("$it") }.toDomain().records
        // The single income record's balance is the 100 coins credited by the card.
        assertEquals(listOf(100L), income.map { it.balance })
        assertTrue(income.all { it.id != 0L })
        val bad = SearchApi(invoker, session).searchVideos(" ", 1, 10, "", "").leftOrNull()
        // A blank keyword gets HTTP 400 with the server's message.
        assertEquals(DomainError.Network.Http(400, "keyword is empty"), bad)
        // The same body read as the plain-path envelope gives the validator's BadRequest.
        val (status, body) = server.answer("video.search", """{"keyword":"x","pageIndex":0,"pageSize":10}""", null)
        // ignoreUnknownKeys lets the envelope decode even if the body holds extra fields.
        val envelope = Json { ignoreUnknownKeys = true }.decodeFromString(ApiResponse.serializer(JsonElement.serializer()), body)
        assertEquals(400, status)
        // mapBusinessCodeToException turns the envelope's code into ApiException.BadRequest.
        assertTrue(mapBusinessCodeToException(envelope.code, envelope.msg, envelope.data, Json) is ApiException.BadRequest)
        // A wrong password, sent with no session, comes back as HTTP 400 with the server's
        // message.
        assertEquals(DomainError.Network.Http(400, "wrong account or password"), invoker.invokeSemantic("auth.login",
            """{"account":"bob","password":"nope"}""", JsonObject.serializer(), null, true).leftOrNull())
    }

    companion object {
        /**
         * JDK HttpClient shared by the tests for fetching media URLs.
         */
        private val http = HttpClient.newHttpClient()
        /**
         * A single server shared by every test in the class.
         */
        private val server = BackendServer()

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Runs once, before the first test.
            server.start()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop()
    }
}
