package com.yy.myuko.feature.videoplayer.prefetch

/**
 * One-shot reporter for the "several different URLs collapsed to one shared cache key"
 * failure mode (see [mediaCacheKeyOf]). The tell of a mis-keyed group is ONE cache key mapping to
 * MANY distinct ORIGINAL urls; a key that only ever sees one url stays silent.
 *
 * Each key remembers its FIRST (pre-normalization) url and only the FIRST difference for that key
 * is reported. Both the first-url map and the set of reported keys are capped at [capacity].
 */
class MediaCacheKeyCollapseWatch(
    private val capacity: Int = 64,
    private val report: (String) -> Unit = { line -> mediaCacheKeyLog.w { line } },
) {
    // key -> FIRST url that produced it. Access-ordered so eviction is LRU; removeEldestEntry caps
    // the map to [capacity].
    private val firstUri = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        // Runs after every insert. With access order, the entry evicted is the key least recently
        // passed to getOrPut. An evicted key is re-seeded by the next url that arrives, so that
        // difference is never reported.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
            size > capacity
    }

    // Keys already reported - each mis-keyed group logs exactly once.
    private val reported = LinkedHashSet<String>()

    /** Record that [uri] produced the v3 normalized [key]; reports once per colliding key. */
    @Synchronized
    fun note(key: String, uri: String) {
        // Only the content-identity (v3:m:) form collapses across urls; the signed fallback
        // embeds the exact url, so two of its urls in one key cannot happen.
        if (!key.startsWith("v3:m:")) return

        // Also refreshes the key's LRU position. The comparison below uses the raw urls, so any
        // textual difference counts.
        val first = firstUri.getOrPut(key) { uri }
        if (first == uri) return // same url, or this key was just seeded - not a collapse
        if (key in reported) return

        reported.add(key)
        // FIFO-trim the set of reported keys.
        if (reported.size > capacity) reported.remove(reported.first())
        report("media_cache_key_collapse key=$key diff=${describeUriDifference(first, uri)}")
    }
}
