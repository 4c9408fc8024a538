package com.yy.myuko.feature.videoplayer.player

import java.util.concurrent.ConcurrentHashMap

/**
 * Registry of callbacks ("rivals") keyed by manifest url. Rivals are registered with [add],
 * invoked with a value on the caller's thread via [answer], and withdrawn with [remove];
 * a url's entry is dropped once its last rival is removed.
 */
class ManifestRivalRegistry<T> {
    private val rivals = ConcurrentHashMap<String, MutableSet<(T) -> Unit>>()

    /** Register [rival] for [uri]. */
    fun add(uri: String, rival: (T) -> Unit) {
        // compute runs atomically against remove's computeIfPresent, so a rival is never added to
        // a set that is being dropped.
        rivals.compute(uri) { _, existing ->
            (existing ?: ConcurrentHashMap.newKeySet()).apply { add(rival) }
        }
    }

    /** Answer every rival of [uri] with [value]; rivals stay registered. */
    fun answer(uri: String, value: T) {
        // Iteration over the concurrent set is weakly consistent: rivals added or removed during
        // an answer may or may not be called.
        rivals[uri]?.forEach { it(value) }
    }

    /** Withdraw [rival] from [uri]. */
    fun remove(uri: String, rival: (T) -> Unit) {
        // Pass the same function object that was given to add.
        rivals.computeIfPresent(uri) { _, set ->
            set.remove(rival)
            // Returning null makes computeIfPresent drop the url's entry.
            set.takeIf { it.isNotEmpty() }
        }
    }
}
