/*
 * These pure helpers shape a blocked-author list: clipping a sample, merging a remote list into
 * the local one, and ordering entries for display. mergeRemoteBlocked rebuilds entries from remote
 * records, keeps Manual local entries the remote lacks, then sorts with sortedForDisplay. The
 * interface and result enum describe a per-account store that these helpers serve.
 */
package com.yy.myuko.shared.domain.report

/** 去首尾空白后截取样本快照（最多 100 个 UTF-16 code unit）。
 *
 * 末位恰为高代理 code unit 时回退一位，避免切出孤立代理项。 */
fun String.clipBlockedSample(): String {
    val trimmed = trim()
    if (trimmed.length <= 100) return trimmed
    val end = if (
        trimmed[99].isHighSurrogate()
    ) {
        // For example, with 150 units and a high surrogate at index 99, the result keeps 99 units
        // so its pair is not split.
        99
    } else {
        100
    }
    return trimmed.substring(0, end)
}

/**
 * 远端记录 + 本地列表合并（纯函数）。
 *
 * - 远端记录（忽略空 userId，按 userId 去重）：来源记为 [BlockedAuthorSource.Report]；样本沿用本地同 id 快照
 *   （无则空串）；[BlockedAuthorEntry.blockedAtMs] 用远端 [RemoteBlockedAuthor.blockedAtSec] 秒→ms，
 *   非正时回落本地同 id 的值（无则 0）；昵称取远端去空白后的值。
 * - 远端缺席但本地为 [BlockedAuthorSource.Manual]：原样保留。
 * - 远端缺席且本地为其他来源：移除。
 *
 * 结果经 [sortedForDisplay] 排序。
 */
fun mergeRemoteBlocked(
    local: List<BlockedAuthorEntry>,
    remote: List<RemoteBlockedAuthor>,
): List<BlockedAuthorEntry> {
    // For duplicate local ids, associateBy keeps the last entry.
    val localById = local.associateBy { it.authorId }
    val fromRemote = remote
        .filter { it.userId.isNotBlank() }
        .distinctBy { it.userId }
        .map { record ->
            val prior = localById[record.userId]
            BlockedAuthorEntry(
                authorId = record.userId,
                source = BlockedAuthorSource.Report,
                sample = prior?.sample.orEmpty(),
                blockedAtMs = if (record.blockedAtSec > 0) {
                    // For example, 5 seconds becomes 5000 ms.
                    record.blockedAtSec * 1000
                } else {
                    prior?.blockedAtMs ?: 0L
                },
                nickname = record.nickname.trim(),
            )
        }
    val remoteIds = fromRemote.map { it.authorId }.toSet()
    // A Manual entry whose id also appears remotely is replaced by the Report-sourced remote
    // entry.
    val manualSurvivors = local.filter {
        it.source == BlockedAuthorSource.Manual && it.authorId !in remoteIds
    }
    return (fromRemote + manualSurvivors).sortedForDisplay()
}

/** 展示排序：[BlockedAuthorEntry.blockedAtMs] 降序，相同时按 [BlockedAuthorEntry.authorId] 升序。 */
fun Collection<BlockedAuthorEntry>.sortedForDisplay(): List<BlockedAuthorEntry> =
    sortedWith(compareByDescending<BlockedAuthorEntry> { it.blockedAtMs }.thenBy { it.authorId })

/** 按账号保存的拉黑作者名单。 */
interface BlockedAuthorStore {
    /** 该账号的名单条目，按展示顺序。 */
    fun entries(accountId: String): List<BlockedAuthorEntry>

    /** 举报后记入（来源 Report）。 */
    fun record(accountId: String, authorId: String)

    /** 手动拉黑，带样本与时间，受单账号上限约束。 */
    fun recordManual(accountId: String, authorId: String, sample: String, blockedAtSec: Long): BlockedAuthorRecordResult

    /** 移除；原本在名单中才返回 true。 */
    fun remove(accountId: String, authorId: String): Boolean

    /** 该账号已拉黑的作者 id。 */
    fun snapshot(accountId: String): Set<String>

    /** 用远端名单与本地合并后替换。 */
    fun syncRemote(accountId: String, remote: List<RemoteBlockedAuthor>)
}

/** 手动拉黑的结果。 */
enum class BlockedAuthorRecordResult { Added, AlreadyBlocked, LimitReached, Invalid }
