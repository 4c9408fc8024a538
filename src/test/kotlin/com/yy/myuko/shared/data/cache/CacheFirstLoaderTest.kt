/*
 * Tests CacheFirstLoader over a RawResponseCacheStore held in in-memory PropertiesSettings, with a
 * settable clock and owner key. refresh uses the trigger and CacheRefreshPolicy.records to decide
 * whether to fetch, and stores the result under the current owner. mutate applies a local change
 * first and rolls it back when the request fails. Loaders with different names read the same
 * store, and the registry reaches a loader by its name for an owner.
 */
package com.yy.myuko.shared.data.cache

import arrow.core.Either
import com.russhwolf.settings.PropertiesSettings
import java.util.Properties
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CacheFirstLoaderTest {
    /**
     * now and owner are read through lambdas on each use, so changing them mid-test moves the
     * clock and switches the account.
     */
    private var now = 1_000_000L
    private var owner: String? = "user:1"
    private val cache = RawResponseCache(SettingsRawCacheBackend(PropertiesSettings(Properties()))) { now }
    private val store = RawResponseCacheStore(cache, "list", ListSerializer(String.serializer()))

    private fun loader(name: String = "list") = CacheFirstLoader(
        name = name,
        ownerKey = { owner },
        store = store,
        refreshPolicy = CacheRefreshPolicy.records,
        nowMillis = { now },
    )

    @Test
    fun refreshFollowsThePolicyAndPersistsPerOwner() = runBlocking {
        val first = loader()
        // The first page-enter check fetches and reports Updated with the new list.
        assertEquals(CacheFirstEvent.Updated(listOf("a")), first.refresh(trigger = CacheCheckTrigger.PageEnter) { Either.Right(listOf("a")) })
        // Within the page-enter interval the check is skipped; a manual refresh always fetches.
        now += 30_000
        // 30 s later a page-enter check is Skipped without using its fetch. A manual check then
        // fetches, and a result equal to the stored one reports Unchanged.
        assertEquals(CacheFirstEvent.Skipped, first.refresh(trigger = CacheCheckTrigger.PageEnter) { Either.Right(listOf("b")) })
        assertEquals(CacheFirstEvent.Unchanged, first.refresh(trigger = CacheCheckTrigger.Manual) { Either.Right(listOf("a")) })
        // The failure carries the error together with the last stored value.
        val failed = first.refresh(trigger = CacheCheckTrigger.Manual) { Either.Left("boom") }
        assertEquals(CacheFirstEvent.Failed("boom", listOf("a")), failed)
        // A new loader reads the stored value; another owner sees nothing.
        assertEquals(listOf("a"), loader("list2").peek())
        owner = "user:2"
        assertNull(loader("list3").peek())
    }

    @Test
    fun ownerChangeDuringFetchDiscardsTheResult() = runBlocking {
        val l = loader()
        // The owner changes while the fetch runs, so the result is Discarded and the new owner
        // sees nothing stored.
        val event = l.refresh(trigger = CacheCheckTrigger.Manual) {
            owner = "user:2"
            Either.Right(listOf("late"))
        }
        assertEquals(CacheFirstEvent.Discarded, event)
        assertNull(l.peek())
    }

    @Test
    fun failedMutationRollsBackTheOptimisticChange() = runBlocking {
        val l = loader()
        l.updateLocal { listOf("x", "y") }
        // The optimistic removal of x is rolled back when the request returns Left; the Right call
        // after it keeps the removal.
        val result = l.mutate(localTransform = { it?.minus("x") }, request = { Either.Left("no") }, onReqTimeoutError = { "timeout" })
        assertEquals(Either.Left("no"), result)
        assertEquals(listOf("x", "y"), l.peek())
        val ok = l.mutate(localTransform = { it?.minus("x") }, request = { Either.Right(Unit) }, onReqTimeoutError = { "timeout" })
        assertTrue(ok.isRight())
        assertEquals(listOf("y"), l.peek())
        // An owner other than the current one leaves the value unchanged and returns false.
        assertFalse(l.updateLocalIfOwner("user:9") { null })
        // The registry finds the loader named list for user:1 and appends z to its value.
        assertTrue(CacheFirstLoaderRegistry.updateLocalByName<List<String>>("list", "user:1", "default") { it.orEmpty() + "z" })
        assertEquals(listOf("y", "z"), l.peek())
    }

    @Test
    fun aWaiterOfASharedRefreshLoadsWhenTheFirstCallerIsCancelled() = runBlocking {
        val l = loader()
        val started = CompletableDeferred<Unit>()
        // The first refresh signals that it has started and then suspends until cancelled.
        val first = launch { l.refresh<String>(trigger = CacheCheckTrigger.Manual) { started.complete(Unit); awaitCancellation() } }
        started.await()
        val waiter = async { l.refresh<String>(trigger = CacheCheckTrigger.Manual) { Either.Right(listOf("w")) } }
        // yield lets the waiter start and join the in-flight refresh before the first caller is
        // cancelled; the waiter then runs its own fetch and reports Updated.
        yield()
        first.cancel()
        assertEquals(CacheFirstEvent.Updated(listOf("w")), waiter.await())
    }
}
