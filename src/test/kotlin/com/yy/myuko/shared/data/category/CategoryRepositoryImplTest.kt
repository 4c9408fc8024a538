/*
 * Checks CategoryRepositoryImpl against FakeInvoker answers keyed by method name, with a real Room
 * MediaLibraryDatabase in a temp directory and settings held in memory. Each repo call builds a
 * new repository over the same database and the same settings factory. Anything one repository
 * stores is therefore what a later repository with an empty invoker reads back. The first test
 * covers the channel list: caching, etag reuse on an unchanged answer and removal of home feeds
 * whose category is gone. The second covers filter dimensions, their ordering and the fallback of
 * canonicalCode to code.
 */
package com.yy.myuko.shared.data.category

import androidx.room.Room
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import arrow.core.Either
import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import com.yy.myuko.component.ktor.addressing.rdic.RdicResponse
import com.yy.myuko.shared.data.cache.NotModifiedResponseCache
import com.yy.myuko.shared.data.cache.RawResponseCache
import com.yy.myuko.shared.data.category.api.CategoryApi
import com.yy.myuko.shared.data.category.local.CategoryCacheSettings
import com.yy.myuko.shared.data.category.repository.CategoryRepositoryImpl
import com.yy.myuko.shared.data.home.model.HomeFeedEntity
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabase
import com.yy.myuko.shared.data.media.local.MediaLibraryDatabaseConstructor
import com.yy.myuko.shared.data.search.FakeInvoker
import com.yy.myuko.shared.domain.category.model.FilmSort
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.Properties

class CategoryRepositoryImplTest {
    /**
     * createTempFile followed by delete and mkdirs turns a unique temp name into an empty
     * directory; close removes it after each test.
     */
    private val dir = File.createTempFile("category", "").apply { delete(); mkdirs() }
    private val db: MediaLibraryDatabase =
        Room.databaseBuilder(File(dir, "media.db").path) { MediaLibraryDatabaseConstructor().initialize() }
            .setDriver(BundledSQLiteDriver())
            .build()
    /**
     * Stores are keyed by name, with a null name mapped to the empty one. Every Settings asked for
     * the same name within a test therefore shares one in-memory store across repositories.
     */
    private val stores = HashMap<String, PropertiesSettings>()
    private val factory = object : Settings.Factory {
        override fun create(name: String?): Settings = stores.getOrPut(name.orEmpty()) { PropertiesSettings(Properties()) }
    }

    @After
    fun close() {
        db.close()
        dir.deleteRecursively()
    }

    private fun repo(invoker: FakeInvoker) = CategoryRepositoryImpl(
        CategoryApi(invoker, null, NotModifiedResponseCache(factory)),
        CategoryCacheSettings(factory),
        db.getHomeCacheDao(),
        RawResponseCache(factory, "rawCacheFilmFilter"),
    )

    @Test
    fun channelListIsCachedReusedWhenUnchangedAndPrunesDroppedChannels() = runBlocking {
        val home = db.getHomeCacheDao()
        // A home feed under category "old", which the fetched list will not contain.
        home.upsertFeed(HomeFeedEntity("old", "hot", "Hot", 1, true, 2, 1, 1))
        val first = """{"success":true,"types":[{"id":"1","name":"TV","isChannel":1}],"pageinfo":{"total":1,"pages":1},"dataId":"d1"}"""
        val invoker = FakeInvoker(mapOf("type.listActive" to RdicResponse(200, first)))
        // The cast throws if the call answers Left, which fails the test.
        val fetched = (repo(invoker).getSubTypes(1, 100, "0", null, false) as Either.Right).value
        assertEquals(listOf("TV" to true), fetched.categories.map { it.name to it.isChannel })
        // Only category 1 came back, so the feed under "old" has been removed.
        assertNull(home.getFeed("old", "hot"))
        // An empty invoker cannot answer anything, so these categories can only come from the
        // stored copy.
        assertEquals(fetched.categories, repo(FakeInvoker(emptyMap())).getCachedSubTypes(1, 100, "0", null, false)!!.categories)

        // The stored dataId goes out as etag; an "unchanged" answer reuses the stored body.
        val unchanged = FakeInvoker(mapOf("type.listActive" to RdicResponse(200, """{"success":true,"unchanged":true}""")))
        val again = (repo(unchanged).getSubTypes(1, 100, "0", null, false) as Either.Right).value
        // The single recorded call's request body carries d1, the dataId saved from the first
        // answer, as its etag.
        assertTrue(unchanged.calls.single().second!!.contains("\"etag\":\"d1\""))
        assertEquals(fetched.categories, again.categories)
    }

    @Test
    fun filterDimensionsSortAndFallBackToTheirOwnCode() = runBlocking {
        val body = """{"success":true,"message":"","dimensions":[
            {"id":"b","name":"Year","code":"year","sortOrder":2},
            {"id":"a","name":"Genre","code":"g","canonicalCode":"genre","sortOrder":1,
             "options":[{"id":"o2","dimensionId":"a","name":"Two","code":"2","sortOrder":2},{"id":"o1","dimensionId":"a","name":"One","code":"1","sortOrder":1}],
             "sortOptions":[{"key":"top_rated","label":"Top","order":2},{"key":"newest","label":"New","order":1}]}]}"""
        val dims = (repo(FakeInvoker(mapOf("filter.dimensions" to RdicResponse(200, body)))).getFilterDimensions("tv") as Either.Right).value
        // Dimension a declares canonicalCode genre; b has none and falls back to its code, year.
        // sortOrder 1 before 2 puts genre first, even though b comes first in the body.
        assertEquals(listOf("genre", "year"), dims.map { it.canonicalCode })
        // Options sort by sortOrder too: o1 (1) before o2 (2).
        assertEquals(listOf("One", "Two"), dims.first().options.map { it.name })
        // Sort options order by their order field, newest (1) before top_rated (2), and map onto
        // FilmSort values.
        assertEquals(listOf(FilmSort.Newest, FilmSort.TopRated), dims.first().sortOptions.map { it.sort })
        // The dimensions are cached per type code, so a repository with no answers returns them
        // for "tv".
        assertEquals(dims, repo(FakeInvoker(emptyMap())).getCachedFilterDimensions("tv"))
        // A null type reads nothing from the cache.
        assertNull(repo(FakeInvoker(emptyMap())).getCachedFilterDimensions(null))
    }
}
