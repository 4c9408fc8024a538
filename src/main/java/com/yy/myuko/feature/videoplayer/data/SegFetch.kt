package com.yy.myuko.feature.videoplayer.data

/** Cache outcome of one segment fetch, read from the response headers ([segCacheHitOf]). */
enum class SegCacheHit { Hit, Miss, Unknown }

/**
 * One segment (or key) fetch of the playing stream: timing phases in ms (null: not measured),
 * where it came from and how it ended. [cut] names why the fetch was cut off, null if it was not.
 */
data class SegFetch(
    val requestId: String? = null,
    val pathTail: String? = null,
    val key: Boolean = false,
    val keyFetchNo: Int = 0,
    val startedAtMs: Long = 0L,
    val endedAtMs: Long? = null,
    val inFlight: Boolean = false,
    val idleMs: Long? = null,
    val ip: String? = null,
    val host: String? = null,
    val node: String? = null,
    val dnsMs: Long? = null,
    val connMs: Long? = null,
    val tlsMs: Long? = null,
    val ttfbMs: Long? = null,
    val dlMs: Long? = null,
    val bps: Long? = null,
    val status: Int? = null,
    val failed: Boolean = false,
    val partial: Boolean = false,
    val refetch: Boolean = false,
    val cut: String? = null,
    val cache: SegCacheHit = SegCacheHit.Unknown,
)

// Headers that may name the serving node, in order of preference.
private val NODE_HEADERS = listOf("Via", "X-Cache-Lookup", "X-Cache", "Server")

// A header value made only of cache status words carries no node name.
private val CACHE_WORDS_ONLY =
    Regex("(?i)^((tcp_|cache[ _])?(hit|miss|expired|bypass|dynamic|stale|revalidated|updating|refresh_hit|mem_hit)[\\s,;/]*)+$")

/**
 * Runs of separators collapse to one underscore, e.g. "HIT from n1; v=2" becomes
 * "HIT_from_n1_v_2".
 */
private val NODE_SEPARATORS = Regex("[;,=\\s]+")

private val CACHE_TEXT_HEADERS = listOf("X-Cache", "X-Cache-Lookup", "X-Cache-Status", "CF-Cache-Status", "Via")

private val MISS_WORDS = listOf("miss", "expired", "bypass", "dynamic")

private val HIT_WORDS = listOf("hit")

/** `node;dns,conn,tls,ttfb,dl` with `-` for missing values. */
fun SegFetch.peerDetail(): String =
    (node ?: "-") + ";" +
        listOf(dnsMs, connMs, tlsMs, ttfbMs, dlMs).joinToString(",") { it?.toString() ?: "-" }

/** Classifies the cache outcome from the response headers; miss words take precedence over hit words. */
fun segCacheHitOf(header: (String) -> String?): SegCacheHit {
    val texts = CACHE_TEXT_HEADERS.mapNotNull { header(it)?.lowercase() }
    // Lowercased so the word checks below ignore case; headers that are absent are dropped.
    if (texts.any { text -> MISS_WORDS.any { text.contains(it) } }) return SegCacheHit.Miss
    if (texts.any { text -> HIT_WORDS.any { text.contains(it) } }) return SegCacheHit.Hit
    // This is a fallback used only when no cache header held a status word; any non-blank value
    // counts as a hit.
    if (!header("X-Swift-CacheTime").isNullOrBlank()) return SegCacheHit.Hit
    // A positive Age counts as a hit; a missing, blank, non-numeric or zero Age gives no signal.
    if ((header("Age")?.trim()?.toLongOrNull() ?: 0L) > 0L) return SegCacheHit.Hit
    return SegCacheHit.Unknown
}

/** First header value that names a node, with separators replaced by `_`, at most 40 chars. */
fun segNodeOf(header: (String) -> String?): String? =
    NODE_HEADERS.firstNotNullOfOrNull { name ->
        header(name)?.trim()?.takeIf { it.isNotEmpty() && !CACHE_WORDS_ONLY.matches(it) }
    }?.let { NODE_SEPARATORS.replace(it, "_").take(40) }

/** Last path segment of [url] without query and fragment, at most 24 chars. */
fun segPathTail(url: String?): String? =
    url?.substringBefore('?')
        ?.substringBefore('#')
        ?.trimEnd('/')
        ?.substringAfterLast('/')
        ?.takeIf { it.isNotEmpty() }
        ?.take(24)
