/*
 * Keeps in-memory sync state for each (accountId, authorId) pair. For blocks it records which are
 * synced and which are in flight. For unblocks it records which uploads are running and which
 * failed and wait for a retry. Every set and map is guarded by one monitor. Each pair has a ticket
 * counter, so callers take a ticket before an upload and pass it back when it finishes, and
 * results from an older generation are dropped. serialized also gives each pair its own coroutine
 * Mutex, so suspend work for that pair runs one at a time.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.filter

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 屏蔽远端同步的内存侧状态，按 (accountId, authorId) 记录。*/
internal class DanmakuBlockRemoteSync {

    /**
     * This single monitor guards all the collections below.
     */
    private val lock = Any()
    private val synced = linkedSetOf<Pair<String, String>>()  // (accountId, authorId)
    private val inFlight = linkedSetOf<Pair<String, String>>()
    // 代次戳：每次屏蔽/补传自增，写入方据此校验自己仍是最新代
    private val tickets = linkedMapOf<Pair<String, String>, Long>()
    private val mutexes = linkedMapOf<Pair<String, String>, Mutex>()
    // 待补传：true = 补传进行中，false = 失败待重试
    private val unblockPending = linkedMapOf<Pair<String, String>, Boolean>()

    /**
     * The caller must already hold lock. An unseen key starts at 0, so its first ticket is 1.
     * Entries are never removed, so a pair's ticket only grows.
     */
    private fun bumpTicketLocked(key: Pair<String, String>): Long {
        val next = (tickets[key] ?: 0L) + 1L
        tickets[key] = next
        return next
    }

    fun isSynced(accountId: String, authorId: String): Boolean = synchronized(lock) {
        accountId to authorId in synced
    }

    /**
     * Returns true only to the first caller. That caller must later call finish or forget, or the
     * pair stays in inFlight and every later tryBegin returns false.
     */
    fun tryBegin(accountId: String, authorId: String): Boolean = synchronized(lock) {
        val key = accountId to authorId
        if (key in synced || key in inFlight) return false
        inFlight += key
        true
    }

    /** 自增并返回 (accountId, authorId) 的新代次。*/
    fun nextTicket(accountId: String, authorId: String): Long = synchronized(lock) {
        bumpTicketLocked(accountId to authorId)
    }

    /** 屏蔽接管：抹除待补传记录并自增代次，使旧补传的票作废。*/
    fun supersedeByBlock(accountId: String, authorId: String): Long = synchronized(lock) {
        val key = accountId to authorId
        unblockPending.remove(key)
        bumpTicketLocked(key)
    }

    /** 屏蔽上传结束：给了票且已不是最新代则忽略；否则移出进行中，成功时记为已同步。*/
    fun finish(accountId: String, authorId: String, success: Boolean, ticket: Long?): Unit = synchronized(lock) {
        val key = accountId to authorId
        // A null ticket skips the generation check. Example: a block holds ticket 1 and
        // beginUnblock then bumps it to 2. A later finish with ticket 1 is ignored, and the pair
        // stays in inFlight.
        if (ticket != null && tickets[key] != ticket) return@synchronized
        inFlight -= key
        if (success) synced += key
    }

    /**
     * Clears only the block state. Tickets and unblock records stay as they are.
     */
    fun forget(accountId: String, authorId: String): Unit = synchronized(lock) {
        val key = accountId to authorId
        synced -= key
        inFlight -= key
    }

    /** 是否存在待补传记录（进行中或失败待重试）。*/
    fun isUnblockPending(accountId: String, authorId: String): Boolean = synchronized(lock) {
        accountId to authorId in unblockPending
    }

    /** 登记补传（进行中）并自增代次。*/
    fun beginUnblock(accountId: String, authorId: String): Long = synchronized(lock) {
        val key = accountId to authorId
        unblockPending[key] = true
        bumpTicketLocked(key)
    }

    /** 补传结果：成功抹除记录，失败标记待重试。票过期或记录已抹除时忽略。*/
    fun finishUnblock(accountId: String, authorId: String, success: Boolean, ticket: Long): Unit = synchronized(lock) {
        val key = accountId to authorId
        // The result is also dropped after supersedeByBlock has removed the record, even if the
        // ticket matches.
        if (tickets[key] != ticket || key !in unblockPending) return@synchronized
        if (success) unblockPending.remove(key) else unblockPending[key] = false
    }

    /** 仅失败待重试的记录可重试：改回进行中并返回新代次，否则返回 null。*/
    fun tryBeginUnblockRetry(accountId: String, authorId: String): Long? = synchronized(lock) {
        val key = accountId to authorId
        // Returns null both when no record exists and when an unblock is already running (true).
        if (unblockPending[key] != false) return@synchronized null
        unblockPending[key] = true
        bumpTicketLocked(key)
    }

    /** 该账号下失败待重试的 authorId。*/
    fun pendingUnblocks(accountId: String): List<String> = synchronized(lock) {
        // Only failed entries, marked false, are listed. Entries still in progress are excluded.
        unblockPending
            .filter { (key, retry) -> key.first == accountId && !retry }
            .map { it.key.second }
    }

    /** 同一 (accountId, authorId) 的 [block] 串行执行。*/
    suspend fun <T> serialized(accountId: String, authorId: String, block: suspend () -> T): T {
        // The mutex is created lazily under the monitor, which is released before withLock
        // suspends. Mutexes are never removed. The kotlinx Mutex is not reentrant, so calling
        // serialized again for the same pair inside block would deadlock.
        val mutex = synchronized(lock) { mutexes.getOrPut(accountId to authorId) { Mutex() } }
        return mutex.withLock { block() }
    }
}
