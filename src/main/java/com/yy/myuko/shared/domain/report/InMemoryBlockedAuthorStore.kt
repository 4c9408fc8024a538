/*
 * Keeps each account's blocked author ids and their display metadata in two maps under one lock,
 * so every read and write sees both in step. record adds Report-sourced ids with placeholder
 * metadata. recordManual adds Manual ones with a clipped sample and a timestamp, subject to a
 * per-account cap. syncRemote replaces both maps with the merge of current entries and a remote
 * list. The id set decides membership, and metadata only decorates it.
 */
package com.yy.myuko.shared.domain.report

/**
 * 内存版拉黑名单。
 * 作者 + 元数据共享同一把锁，读写原子。
 */
class InMemoryBlockedAuthorStore : BlockedAuthorStore {
    private val lock = Any()
    private val authorIdsByAccount: MutableMap<String, MutableSet<String>> = mutableMapOf()
    private val metaByAccount: MutableMap<String, MutableMap<String, BlockedAuthorEntry>> = mutableMapOf()

    /**
     * The caller must already hold lock. An id without metadata gets a Report placeholder with an
     * empty sample and zero time, and the rows are then ordered by sortedForDisplay.
     */
    private fun entriesLocked(accountId: String): List<BlockedAuthorEntry> {
        val byAuthor = metaByAccount[accountId].orEmpty()
        val ids = authorIdsByAccount[accountId].orEmpty()
        val merged =
            ids.map { id ->
                byAuthor[id] ?: BlockedAuthorEntry(
                    authorId = id,
                    source = BlockedAuthorSource.Report,
                    sample = "",
                    blockedAtMs = 0L,
                )
            }
        return merged.sortedForDisplay()
    }

    override fun entries(accountId: String): List<BlockedAuthorEntry> = synchronized(lock) {
        entriesLocked(accountId)
    }

    override fun record(accountId: String,authorId: String) {
        // Blank account or author ids are ignored without any state change.
        if (accountId.isBlank() || authorId.isBlank()) return
        synchronized(lock) {
            authorIdsByAccount.getOrPut(accountId) { mutableSetOf() }.add(authorId)
            val byAuthor = metaByAccount.getOrPut(accountId) { mutableMapOf() }
            // Metadata that already exists, for example from recordManual, is kept, so a later
            // report never downgrades a manual entry.
            if (byAuthor[authorId] == null) {
                byAuthor[authorId] =
                    BlockedAuthorEntry(
                        authorId = authorId,
                        source = BlockedAuthorSource.Report,
                        sample = "",
                        blockedAtMs = 0L,
                    )
            }
        }
    }

    override fun recordManual(
        accountId: String,
        authorId: String,
        sample: String,
        blockedAtSec: Long,
    ): BlockedAuthorRecordResult {
        if (accountId.isBlank() || authorId.isBlank()) return BlockedAuthorRecordResult.Invalid
        return synchronized(lock) {
            val ids = authorIdsByAccount.getOrPut(accountId) { mutableSetOf() }
            val byAuthor = metaByAccount.getOrPut(accountId) { mutableMapOf() }
            when {
                // The duplicate check runs before the cap check, so re-blocking an existing id at
                // 1000 entries returns AlreadyBlocked, not LimitReached.
                ids.contains(authorId) -> BlockedAuthorRecordResult.AlreadyBlocked
                // The cap counts only this account's ids: with 1000 stored, the 1001st distinct id
                // is refused and nothing is written.
                ids.size >= 1000 -> BlockedAuthorRecordResult.LimitReached
                else -> {
                    ids.add(authorId)
                    byAuthor[authorId] =
                        BlockedAuthorEntry(
                            authorId = authorId,
                            source = BlockedAuthorSource.Manual,
                            sample = sample.clipBlockedSample(),
                            blockedAtMs = blockedAtSec * 1000,
                        )
                    BlockedAuthorRecordResult.Added
                }
            }
        }
    }

    override fun remove(accountId: String,authorId: String): Boolean {
        synchronized(lock) {
            // Metadata is dropped as well, so a later record starts again from a placeholder. The
            // result reflects only the id set and is false for an unknown account or id.
            metaByAccount[accountId]?.remove(authorId)
            return authorIdsByAccount[accountId]?.remove(authorId) == true
        }
    }

    /**
     * Returns a copy, so later writes never show through to the caller's set.
     */
    override fun snapshot(accountId: String): Set<String> =
        synchronized(lock) { authorIdsByAccount[accountId]?.toSet() ?: emptySet() }

    override fun syncRemote(
        accountId: String,
        remote: List<RemoteBlockedAuthor>,
    ) {
        if (accountId.isBlank()) return
        synchronized(lock) {
            // The current entries are read and replaced inside the same lock, so no concurrent
            // write can land between the merge and the overwrite.
            val merged = mergeRemoteBlocked(entriesLocked(accountId), remote)
            // Both maps are replaced wholesale, and any id missing from the merged result is
            // dropped.
            authorIdsByAccount[accountId] = merged.map { it.authorId }.toMutableSet()
            metaByAccount[accountId] = merged.associateBy { it.authorId }.toMutableMap()
        }
    }
}
