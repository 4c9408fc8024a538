/*
 * Checks the splash prefetch use case: it fetches splash content, preloads the image and writes
 * the returning cache only after the preload succeeds. The fake repository starts with an old
 * cached image and serves queued answers. The fake preloader records requested URLs and returns a
 * fixed outcome. The tests cover success, a failed download, no data or a blank image clearing the
 * cache, and a retry after losing the connection.
 */
package com.yy.myuko.shared.domain.splash

import arrow.core.Either
import arrow.core.left
import arrow.core.right
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.shared.domain.splash.error.SplashError
import com.yy.myuko.shared.domain.splash.model.SplashAdFreeMemo
import com.yy.myuko.shared.domain.splash.model.SplashDataContent
import com.yy.myuko.shared.domain.splash.usecase.SplashPrefetchUseCase
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SplashPrefetchUseCaseTest {
    private class FakeSplashRepository(var answers: MutableList<Either<SplashError, SplashDataContent>>) : SplashRepository {
        /**
         * Each test starts with an old image cached, so it can tell whether that was replaced,
         * kept or cleared.
         */
        var cache: SplashDataContent? = SplashDataContent(imageUrl = "https://img/old.png")
        /**
         * Counts fetch calls so tests can see whether a retry happened.
         */
        var fetches = 0
        override fun isFirstLaunch() = false
        override fun alreadyFirstLaunch() = Unit
        /**
         * Answers are consumed in order until one is left; that last one is then returned on every
         * further fetch.
         */
        override suspend fun fetchSplashContent(): Either<SplashError, SplashDataContent> {
            fetches++
            return if (answers.size > 1) answers.removeAt(0) else answers.first()
        }
        override fun readReturningCache() = cache
        override fun writeReturningCache(content: SplashDataContent) { cache = content }
        override fun clearReturningCache() { cache = null }
        override fun readSplashAdFreeMemo(): SplashAdFreeMemo? = null
        override fun writeSplashAdFreeMemo(memo: SplashAdFreeMemo) = Unit
        override fun clearSplashAdFreeMemo() = Unit
    }

    private class FakePreloader(private val ok: Boolean) : SplashImagePreloader {
        val requested = mutableListOf<String>()
        /**
         * Records every URL asked for and returns ok whatever the URL.
         */
        override suspend fun preload(url: String): Boolean { requested += url; return ok }
        /**
         * Reports every URL as not cached.
         */
        override fun isCached(url: String) = false
    }

    @Test
    fun downloadedImageIsWrittenToTheReturningCache() = runTest {
        val fresh = SplashDataContent(imageUrl = "https://img/new.png", durationSeconds = 3)
        val repo = FakeSplashRepository(mutableListOf(fresh.right()))
        val preloader = FakePreloader(ok = true)
        SplashPrefetchUseCase(repo, preloader)()
        assertEquals(listOf("https://img/new.png"), preloader.requested)
        // The fetched content reaches the cache only after its image preload succeeded.
        assertEquals(fresh, repo.cache)
    }

    @Test
    fun failedImageDownloadKeepsTheOldCache() = runTest {
        val repo = FakeSplashRepository(mutableListOf(SplashDataContent(imageUrl = "https://img/new.png").right()))
        SplashPrefetchUseCase(repo, FakePreloader(ok = false))()
        // A failed preload leaves the old image in the cache.
        assertEquals("https://img/old.png", repo.cache?.imageUrl)
    }

    @Test
    fun noSplashOrBlankImageClearsTheCache() = runTest {
        val none = FakeSplashRepository(mutableListOf(SplashError.NoSplashDataError.left()))
        SplashPrefetchUseCase(none, FakePreloader(ok = true))()
        assertNull(none.cache)

        val blank = FakeSplashRepository(mutableListOf(SplashDataContent(imageUrl = "  ").right()))
        val preloader = FakePreloader(ok = true)
        SplashPrefetchUseCase(blank, preloader)()
        assertNull(blank.cache)
        // A blank image URL clears the cache without any preload request.
        assertTrue(preloader.requested.isEmpty())
    }

    @Test
    fun channelDisconnectIsRetriedThenOtherErrorsKeepTheCache() = runTest {
        val fresh = SplashDataContent(imageUrl = "https://img/new.png")
        val repo = FakeSplashRepository(
            mutableListOf(SplashError.Generic(GenericError.Network.NoConnection).left(), fresh.right()),
        )
        SplashPrefetchUseCase(repo, FakePreloader(ok = true))()
        // The first fetch returns NoConnection and the second the fresh content, so two fetches
        // are made and the cache ends up updated.
        assertEquals(2, repo.fetches)
        assertEquals(fresh, repo.cache)

        val timeout = FakeSplashRepository(mutableListOf(SplashError.Generic(GenericError.Network.Timeout).left()))
        SplashPrefetchUseCase(timeout, FakePreloader(ok = true))()
        // A timeout is not retried: one fetch, and the old cache stays.
        assertEquals(1, timeout.fetches)
        assertEquals("https://img/old.png", timeout.cache?.imageUrl)
    }
}
