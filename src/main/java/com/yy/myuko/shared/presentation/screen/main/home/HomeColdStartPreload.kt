package com.yy.myuko.shared.presentation.screen.main.home

import arrow.core.Either

import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.rdic.RdicResponseArrival
import com.yy.myuko.shared.domain.banner.model.BannersResult
import com.yy.myuko.shared.domain.category.model.CategoriesResult
import com.yy.myuko.shared.domain.category.usecase.GetCachedCategoriesUseCase
import com.yy.myuko.shared.domain.home.model.CategoryContentData
import com.yy.myuko.shared.domain.home.model.VideoModulesResult
import com.yy.myuko.shared.domain.home.usecase.GetCategoryContentUseCase

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

import org.koin.mp.KoinPlatform

/**
 * Cold-start preload of the HOME category-99 calls, fired once per process so they are already in
 * flight — or done — before HOME asks for them.
 *
 * Every result is handed out at most once through the `take*` functions; a result taken later than
 * [FRESH_FOR] after [start] is cancelled and dropped instead.
 *
 * Scope: long-lived [SupervisorJob], independent of any screen's lifecycle.
 */
object HomeColdStartPreload {

    /**
     * Measured from the mark taken in [start]: a take at 20s still gets the result, while one at
     * 21s cancels it and gets null.
     */
    private val FRESH_FOR: Duration = 20.seconds

    /**
     * [job] carries the full call. [arrived] completes with the id reported through
     * [RdicResponseArrival] as soon as the response lands; it is cancelled once [job] finishes, so
     * it stays empty if the call ends without arriving.
     */
    class Prefetched<T>(val job: Deferred<T>, val arrived: Deferred<String>)

    /**
     * Each deferred field is null until [start] fills it, and null again once a take has handed it
     * out or dropped it.
     */
    class Entry(
        val at: TimeSource.Monotonic.ValueTimeMark,
        var categories: Deferred<CategoriesResult>?,
        var cached: Deferred<CategoryContentData?>?,
        var banner: Prefetched<BannersResult>?,
        var modules: Prefetched<Either<GenericError, VideoModulesResult>>?,
    )

    /**
     * Launches [block] with an [RdicResponseArrival] that completes the returned `arrived` deferred
     * with the arriving page's id.
     */
    private fun <T> prefetch(block: suspend () -> T): Prefetched<T> {
        val arrived = CompletableDeferred<String>()
        val job = scope.async(RdicResponseArrival { op -> arrived.complete(op) }) { block() }
        /**
         * Cancelling an already completed [arrived] has no effect, so an arrival reported before
         * the call ends is kept.
         */
        job.invokeOnCompletion { arrived.cancel() }
        return Prefetched(job = job, arrived = arrived)
    }

    private val lock = Any()

    /**
     * SupervisorJob keeps one failing call from cancelling the others.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // internal + mutable for test seams (fake the use cases).
    internal var categoriesUseCase: () -> GetCachedCategoriesUseCase =
        { KoinPlatform.getKoin().get<GetCachedCategoriesUseCase>() }

    private var entry: Entry? = null

    private var started = false

    // internal for test seams (fake the use cases)
    internal var contentUseCase: () -> GetCategoryContentUseCase =
        { KoinPlatform.getKoin().get<GetCategoryContentUseCase>() }

    private var now: () -> TimeSource.Monotonic.ValueTimeMark = { TimeSource.Monotonic.markNow() }

    /**
     * Fire the 99 calls once per process; later calls do nothing. Banner and modules are only
     * prefetched when [prefetchBannerAndModules] is true.
     */
    fun start(prefetchBannerAndModules: Boolean) {
        val newEntry: Entry
        synchronized(lock) {
            // Checked and set under the lock so that concurrent callers fire the calls only once.
            if (started) return
            started = true
            newEntry = Entry(
                at = now(),
                categories = null,
                cached = null,
                banner = null,
                modules = null,
            )
            // Published before the calls are launched; a take in between finds null fields and
            // returns null.
            entry = newEntry
        }
        val categoriesDeferred = scope.async { categoriesUseCase().invoke() }
        // The use case is resolved once and shared by the cached, banner and modules calls.
        val content = scope.async { contentUseCase() }
        val cached = scope.async { content.await().cached("99") }
        // When [prefetchBannerAndModules] is false these stay null, so [takeBanner] and
        // [takeModules] return null.
        val banner = if (prefetchBannerAndModules) prefetch { content.await().loadBanners("99") } else null
        val modules = if (prefetchBannerAndModules) prefetch { content.await().loadModules("99") } else null

        synchronized(lock) {
            newEntry.categories = categoriesDeferred
            newEntry.cached = cached
            newEntry.banner = banner
            newEntry.modules = modules
        }
    }

    /** The prefetched categories call, handed out once while fresh; null otherwise. */
    fun takeCategories(): Deferred<CategoriesResult>? {
        synchronized(lock) {
            val e = entry ?: return null
            val d = e.categories ?: return null
            // Cleared before the freshness check, so a stale result is dropped as well and never
            // handed out twice.
            e.categories = null
            if ((now() - e.at) > FRESH_FOR) { d.cancel(); return null }
            return d
        }
    }

    /** The prefetched cached content for category "99", handed out once while fresh; null otherwise. */
    fun takeCached(categoryId: String): Deferred<CategoryContentData?>? {
        synchronized(lock) {
            val e = entry ?: return null
            // Other categories return null without consuming the entry.
            if (categoryId != "99") return null
            val d = e.cached ?: return null
            e.cached = null
            val withinFresh = (now() - e.at) <= FRESH_FOR
            if (!withinFresh) { d.cancel(); return null }
            return d
        }
    }

    /** The prefetched banner call for category "99", handed out once while fresh; null otherwise. */
    fun takeBanner(categoryId: String): Prefetched<BannersResult>? {
        synchronized(lock) {
            val e = entry ?: return null
            if (categoryId != "99") return null
            val d = e.banner ?: return null
            e.banner = null
            // Only [Prefetched.job] is cancelled here; its completion handler then cancels
            // [arrived].
            if ((now() - e.at) > FRESH_FOR) { d.job.cancel(); return null }
            return d
        }
    }

    /** The prefetched modules call for category "99", handed out once while fresh; null otherwise. */
    fun takeModules(categoryId: String): Prefetched<Either<GenericError, VideoModulesResult>>? {
        synchronized(lock) {
            val e = entry ?: return null
            if (categoryId != "99") return null
            val d = e.modules ?: return null
            e.modules = null
            if ((now() - e.at) > FRESH_FOR) { d.job.cancel(); return null }
            return d
        }
    }

}
