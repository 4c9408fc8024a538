/*
 * Keeps a bounded, access-ordered table of where playback left each episode, plus one pending
 * next-episode entry, and turns them into a list of cache items to keep. noteLeave and restore
 * write the table, noteNext sets the pending entry, and items reads both while excluding the
 * episode now playing. encode writes the table as escaped, tab-separated text that restore replays
 * through noteLeave. Every public method locks the instance, so leaves and next are only touched
 * under that lock.
 */
package com.yy.myuko.feature.videoplayer.player

import androidx.compose.runtime.internal.StabilityInferred
import com.yy.myuko.feature.videoplayer.prefetch.MediaCacheScope

/**
 * 维护作品级缓存保留表的**离开位置**。
 *
 * 录入：本集离开位置（[noteLeave]）；下一集保留请求（[noteNext]）。
 *
 * 下发（[items]，排除当前在播 episodeKey）：
 *  · 最近动过的 [titles] 部作品，各取最近动过的那集；
 *  · 再叠一条当前在播作品（不在前 [titles] 部之内也要保住）；
 *  · 下一集。
 */
@StabilityInferred(parameters = 0)
class MaoCacheKeepTable(
    private val titles: Int = 3,
    private val maxLeaves: Int = 16,
    private val kernelUrl: (rawUrl: String, scope: MediaCacheScope) -> String = { url, _ -> url },
) {
    data class Leave(val scope: MediaCacheScope, val url: String, val posMs: Long)

    private var next: Leave? = null
    // With accessOrder true, re-putting an existing key moves it to the end, so the first key is
    // always the least recently touched episode.
    private val leaves = LinkedHashMap<String, Leave>(16, 0.75f, true)

    // Fields go videoId, episode, line, quality, trial flag, url, posMs. Backslashes are escaped
    // first so the escapes added for tab and newline are not doubled. Rows come out oldest first,
    // so restore rebuilds the same LRU order.
    @Synchronized
    fun encode(): String = leaves.values.joinToString("\n") { l ->
        listOf(
            l.scope.videoId, l.scope.episode, l.scope.line, l.scope.quality,
            if (l.scope.trial) "1" else "0", l.url, l.posMs.toString(),
        ).joinToString("\t") { it.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n") }
    }

    @Synchronized
    fun items(scope: MediaCacheScope?): List<MaoCacheKeepItem> {
        val curKey = scope?.episodeKey
        // LRU 倒序：最近动过的优先
        val order = leaves.values.reversed().filter { it.scope.episodeKey != curKey }
        val picked = LinkedHashMap<String, Leave>()        // rawUrl → Leave，dedupe
        // ① 最近 titles 个不同 videoId（各取最近动过的那集）
        order.map { it.scope.videoId }.distinct().take(titles).forEach { vid ->
            val leave = order.first { it.scope.videoId == vid }
            // Keyed by url, so a second leave with the same url is dropped and the earlier pick
            // wins.
            picked.putIfAbsent(leave.url, leave)
        }
        // ② 保住当前在播作品的数据（即便不在前 titles 部之内）
        scope?.let { sc -> order.firstOrNull { it.scope.videoId == sc.videoId }?.let { picked.putIfAbsent(it.url, it) } }
        // ③ 下一集
        next?.takeIf { it.scope.episodeKey != curKey }?.let { picked.putIfAbsent(it.url, it) }
        // Each url goes through kernelUrl, which by default returns it unchanged.
        return picked.values.map { MaoCacheKeepItem(kernelUrl(it.url, it.scope), MaoCacheKeep.cacheSourceOf(it.scope), it.posMs) }
    }

    /** 录入本集离开位置。posMs<=0（没看动）不计。返回是否真的录入。 */
    @Synchronized
    fun noteLeave(scope: MediaCacheScope, url: String, posMs: Long): Boolean {
        // Restored lines with a zero or negative position are dropped here too.
        if (posMs <= 0L) return false
        leaves[scope.episodeKey] = Leave(scope, url, posMs)
        // With maxLeaves 16, a 17th distinct episode evicts the oldest one.
        while (leaves.size > maxLeaves) leaves.remove(leaves.keys.first())
        // 该集已录入离开位置，不再作为下一集保留
        if (next?.scope?.episodeKey == scope.episodeKey) next = null
        return true
    }

    /** 录入下一集保留请求。 */
    @Synchronized
    fun noteNext(scope: MediaCacheScope, url: String, posMs: Long) {
        // Overwrites any earlier pending entry. A negative position becomes 0.
        next = Leave(scope, url, posMs.coerceAtLeast(0L))
    }

    @Synchronized
    fun restore(encoded: String) {
        encoded.lineSequence().filter { it.isNotEmpty() }.forEach { line ->
            val f = line.split('\t').map { it.unescape() }
            // Tabs inside values were escaped, so only the separators split the line. Rows that do
            // not have exactly seven fields are skipped.
            if (f.size != 7) return@forEach
            val posMs = f[6].toLongOrNull() ?: return@forEach
            // Going through noteLeave applies the position check and the size cap, and clears a
            // matching next entry.
            noteLeave(MediaCacheScope(f[0], f[1], f[2], f[3], f[4] == "1"), f[5], posMs)
        }
    }

    private fun String.unescape(): String {
        val sb = StringBuilder(length)
        var i = 0
        while (i < length) {
            val c = this[i]
            // A lone trailing backslash is kept. An unknown escape such as \x yields x, so \\
            // gives one backslash.
            if (c == '\\' && i + 1 < length) {
                sb.append(when (val n = this[i + 1]) { 'n' -> '\n'; 't' -> '\t'; else -> n }); i += 2
            } else { sb.append(c); i++ }
        }
        return sb.toString()
    }
}
