/*
 * Checks how the search repository turns invoker answers into video pages and search configs.
 * FakeInvoker answers each op from a fixed map and logs what was sent. SearchRepositoryImpl reads
 * through SearchApi, and in the config test also through a RawResponseCache. The cache's Settings
 * factory keeps one PropertiesSettings per name in a map, so a second repository that uses the
 * same cache name reads what the first one wrote.
 */
package com.yy.myuko.shared.data.search

import arrow.core.Either
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.component.ktor.addressing.rdic.SemanticInvoker
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.search.api.SearchApi
import com.yy.myuko.shared.domain.search.model.TrendType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Properties

/** Answers each op from [replies]; records what was sent. */
internal class FakeInvoker(private val replies: Map<String, RdicResponse>) : SemanticInvoker {
    /**
     * Holds each op and its params in call order, so a test can use single() to check that exactly
     * one request went out and read the JSON it carried.
     */
    val calls = mutableListOf<Pair<String, String?>>()

    /**
     * Only op picks the reply; the signature, authorization and idempotent flag are ignored. An
     * unknown op gets a 404 body whose message is "no <op>", and the config test expects to see
     * exactly that message in its error.
     */
    override suspend fun invoke(op: String, params: String?, adSignature: String?, authorization: String?, idempotent: Boolean): RdicResponse {
        calls += op to params
        return replies[op] ?: RdicResponse(404, """{"code":404,"message":"no $op"}""")
    }
}

class SearchRepositoryImplTest {
    /**
     * Lives as long as the test instance, so both repositories in one test share the same stored
     * cache entries.
     */
    private val stores = HashMap<String, PropertiesSettings>()
    private val factory = object : Settings.Factory {
        // A null name is stored under the empty-string key.
        override fun create(name: String?): Settings = stores.getOrPut(name.orEmpty()) { PropertiesSettings(Properties()) }
    }

    /**
     * The trendType of 1 and isFinished of 1 should come out as TrendType.Up and true, and
     * coverBadge should become the video's badgeTag.
     */
    private val configBody = """{"defaultKeyword":"k","hotSearchData":{"title":"Hot","items":[
        {"rank":1,"heatValue":99,"trendType":1,"video":{"id":"7","title":"T","isFinished":1,
         "coverBadge":{"id":"b","name":"VIP","levelId":"101"}}}]}}"""

    @Test
    fun searchSendsTheQueryAndWorksOutMissingPageCounts() = runBlocking {
        val invoker = FakeInvoker(
            mapOf("video.search" to RdicResponse(200, """{"videos":[{"id":"12","title":"A"},{"id":"x","title":"B"}],"pageinfo":{"total":45,"pageSize":20}}""")),
        )
        // The empty fourth argument must leave no "sort" key in the request, which the last
        // assertion checks.
        val result = SearchRepositoryImpl(SearchApi(invoker)).searchVideos("abc", 2, 20, "", "c9")
        val page = (result as Either.Right).value
        // The id "x" is not a number, so it maps to 0 instead of failing the whole page.
        assertEquals(listOf(12L, 0L), page.videos.map { it.id })
        // The body has no page count, so it is worked out: 45 items at 20 per page is 2.25,
        // rounded up to 3.
        assertEquals(3, page.pageInfo.pages)
        val sent = invoker.calls.single().second!!
        assertTrue(sent.contains("\"keyword\":\"abc\"") && sent.contains("\"categoryId\":\"c9\"") && !sent.contains("sort"))
    }

    @Test
    fun searchConfigIsCachedForTheNextStartAndErrorsStayErrors() = runBlocking {
        val repo = SearchRepositoryImpl(SearchApi(FakeInvoker(mapOf("search.config" to RdicResponse(200, configBody)))), RawResponseCache(factory, "rawCacheSearchConfig"))
        // The cache is empty until the first successful fetch writes it.
        assertNull(repo.cachedSearchConfig())
        val fetched = (repo.getSearchConfig() as Either.Right).value
        val item = fetched.hotSearchItems.single()
        assertEquals(TrendType.Up to true, item.trendType to item.video!!.isFinished)
        assertEquals("VIP", item.video!!.badgeTag!!.name)

        // The same cache name with an invoker that knows no ops: the cached read returns the first
        // repository's config. The fetch still fails with the invoker's 404 and does not fall back
        // to the cache.
        val offline = SearchRepositoryImpl(SearchApi(FakeInvoker(emptyMap())), RawResponseCache(factory, "rawCacheSearchConfig"))
        assertEquals(fetched, offline.cachedSearchConfig())
        assertEquals(DomainError.Network.Http(404, "no search.config"), (offline.getSearchConfig() as Either.Left).value)
    }
}
