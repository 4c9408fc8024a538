/*
 * Keeps each account's blocked authors in a map cached in memory and mirrored as one JSON list in
 * the blocked_authors Settings store. load reads an account's list on first use and caches it.
 * Each mutating method changes the cached map, then save rewrites that account's whole list. All
 * cache access runs under one lock, so a change and its write happen without another call in
 * between.
 */
package com.yy.myuko.shared.data.report.local

import com.russhwolf.settings.Settings
import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.domain.report.BlockedAuthorRecordResult
import com.yy.myuko.shared.domain.report.BlockedAuthorSource
import com.yy.myuko.shared.domain.report.BlockedAuthorStore
import com.yy.myuko.shared.domain.report.RemoteBlockedAuthor
import com.yy.myuko.shared.domain.report.clipBlockedSample
import com.yy.myuko.shared.domain.report.mergeRemoteBlocked
import com.yy.myuko.shared.domain.report.sortedForDisplay
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
private data class StoredBlockedAuthor(
    val authorId: String,
    val source: String,
    val sample: String = "",
    val blockedAtMs: Long = 0,
    val nickname: String = "",
)

/**
 * 持久化的拉黑名单：每个账号一条 JSON，规则与 InMemoryBlockedAuthorStore 相同（手动拉黑单账号上限 1000，
 * 举报记入不覆盖已有条目，远端同步与本地合并）。
 */
class BlockedAuthorSettingsStore(settingsFactory: Settings.Factory) : BlockedAuthorStore {
    private val settings = settingsFactory.create("blocked_authors")
    private val json = Json { ignoreUnknownKeys = true }
    private val serializer = ListSerializer(StoredBlockedAuthor.serializer())
    private val lock = Any()
    /**
     * Maps account id to a map of author id to entry. An account once loaded stays cached and is
     * not read from Settings again.
     */
    private val byAccount = mutableMapOf<String, MutableMap<String, BlockedAuthorEntry>>()

    private fun load(accountId: String): MutableMap<String, BlockedAuthorEntry> = byAccount.getOrPut(accountId) {
        val stored = settings.getStringOrNull(accountId)
            ?.let { runCatching { json.decodeFromString(serializer, it) }.getOrNull() }
            .orEmpty()
        stored.associate { s ->
            val source = BlockedAuthorSource.entries.firstOrNull { it.name == s.source } ?: BlockedAuthorSource.Report
            s.authorId to BlockedAuthorEntry(s.authorId, source, s.sample, s.blockedAtMs, s.nickname)
        }.toMutableMap()
    }

    private fun save(accountId: String) {
        val entries = byAccount[accountId].orEmpty().values.map {
            StoredBlockedAuthor(it.authorId, it.source.name, it.sample, it.blockedAtMs, it.nickname)
        }
        settings.putString(accountId, json.encodeToString(serializer, entries))
    }

    override fun entries(accountId: String): List<BlockedAuthorEntry> = synchronized(lock) {
        load(accountId).values.sortedForDisplay()
    }

    override fun record(accountId: String, authorId: String) {
        if (accountId.isBlank() || authorId.isBlank()) return
        synchronized(lock) {
            val map = load(accountId)
            // An existing entry, whether manual or from a report, is left as it is, and nothing is
            // written.
            if (map[authorId] == null) {
                map[authorId] = BlockedAuthorEntry(authorId, BlockedAuthorSource.Report, "", 0L)
                save(accountId)
            }
        }
    }

    override fun recordManual(accountId: String, authorId: String, sample: String, blockedAtSec: Long): BlockedAuthorRecordResult {
        if (accountId.isBlank() || authorId.isBlank()) return BlockedAuthorRecordResult.Invalid
        return synchronized(lock) {
            val map = load(accountId)
            when {
                // The duplicate check comes before the limit, so blocking an author again on a
                // full list gives AlreadyBlocked rather than LimitReached.
                map.containsKey(authorId) -> BlockedAuthorRecordResult.AlreadyBlocked
                // The limit counts every entry, report entries included: with 1000 entries of any
                // source, a new manual block is refused.
                map.size >= MAX_PER_ACCOUNT -> BlockedAuthorRecordResult.LimitReached
                else -> {
                    // The time arrives in seconds and is kept in milliseconds; for example, 1234
                    // becomes 1234000.
                    map[authorId] = BlockedAuthorEntry(authorId, BlockedAuthorSource.Manual, sample.clipBlockedSample(), blockedAtSec * 1000)
                    save(accountId)
                    BlockedAuthorRecordResult.Added
                }
            }
        }
    }

    override fun remove(accountId: String, authorId: String): Boolean = synchronized(lock) {
        (load(accountId).remove(authorId) != null).also { if (it) save(accountId) }
    }

    /**
     * Returns a copy of the author ids, so later changes do not show through it.
     */
    override fun snapshot(accountId: String): Set<String> = synchronized(lock) { load(accountId).keys.toSet() }

    override fun syncRemote(accountId: String, remote: List<RemoteBlockedAuthor>) {
        if (accountId.isBlank()) return
        synchronized(lock) {
            val merged = mergeRemoteBlocked(load(accountId).values.toList(), remote)
            // The merged list replaces the cached map entirely. If merged holds an author id
            // twice, associateBy keeps the last one.
            byAccount[accountId] = merged.associateBy { it.authorId }.toMutableMap()
            save(accountId)
        }
    }

    private companion object {
        const val MAX_PER_ACCOUNT = 1000
    }
}
