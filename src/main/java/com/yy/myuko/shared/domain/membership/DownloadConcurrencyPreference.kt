/*
 * Keeps each user's download concurrency choice locally and reconciles it with the server.
 * selectLocally stores a pick marked pending, syncNow sends it under a mutex and writes back the
 * reply, and applyFetchedFor folds in rights read from the server. Every store write also emits
 * the new effective value, and every operation is keyed by the current user id.
 */
package com.yy.myuko.shared.domain.membership

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** 按用户存取的下载并发本地档案。 */
interface DownloadConcurrencyLocalStore {
  fun read(userId: String): DownloadConcurrencyLocalRecord?

  fun write(userId: String, record: DownloadConcurrencyLocalRecord)
}

/**
 * 同时缓存数量的偏好：用户的选择先落本地（待同步），再提交服务端；服务端读回的上限与选中值回灌本地。
 * 未登录（[userIdProvider] 为 null）时不记录也不同步。
 */
class DownloadConcurrencyPreference(
  private val rightsSource: DownloadConcurrencyRightsRepository,
  private val localStore: DownloadConcurrencyLocalStore,
  private val userIdProvider: () -> String?,
  private val scope: CoroutineScope,
) {
  private val syncMutex = Mutex()
  /**
   * One slot with DROP_OLDEST means tryEmit always succeeds and a slow collector sees only the
   * newest value.
   */
  private val mutableChanges = MutableSharedFlow<Int?>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

  /** 生效值可能变了（本地选择、同步结果或服务端回灌之后）时发出新的生效值。 */
  val changes: SharedFlow<Int?> = mutableChanges.asSharedFlow()

  /** 当前账号的生效并发数；未登录或没有记录时为 null。 */
  fun effectiveLimit(): Int? = currentRecord()?.effective()

  /**
   * The single write path, so the store and changes never drift apart.
   */
  private fun write(owner: String, record: DownloadConcurrencyLocalRecord) {
    localStore.write(owner, record)
    mutableChanges.tryEmit(record.effective())
  }

  fun currentOwner(): String? = userIdProvider()

  fun currentRecord(): DownloadConcurrencyLocalRecord? = currentOwner()?.let(localStore::read)

  /** 记下本地选择并标记待同步；返回生效值，未登录为 null。 */
  fun selectLocally(chosen: Int): Int? {
    val owner = currentOwner() ?: return null
    // Starts from an empty record when none exists and keeps any stored server values; the pick is
    // clamped first.
    val record = (localStore.read(owner) ?: DownloadConcurrencyLocalRecord())
      .copy(chosen = clampDownloadConcurrency(chosen), pendingSync = true)
    write(owner, record)
    return record.effective()
  }

  suspend fun syncSelection(): DownloadConcurrencySyncOutcome = syncNow()

  /** 把待同步的选择提交服务端；越过服务端上限时本地选择钳到该上限。 */
  suspend fun syncNow(): DownloadConcurrencySyncOutcome = syncMutex.withLock {
    val owner = currentOwner() ?: return DownloadConcurrencySyncOutcome.NothingPending
    val record = localStore.read(owner)
    // Sends nothing unless a chosen value exists and is still pending.
    val chosen = record?.chosen?.takeIf { record.pendingSync } ?: return DownloadConcurrencySyncOutcome.NothingPending
    // A failure leaves the record pending, ready for a later retry.
    rightsSource.select(chosen).fold(
      ifLeft = { DownloadConcurrencySyncOutcome.Failed(it) },
      ifRight = { result ->
        // The answer counts only for the account that sent it.
        if (currentOwner() != owner) return DownloadConcurrencySyncOutcome.NothingPending
        val latest = localStore.read(owner) ?: record
        val superseded = latest.pendingSync && latest.chosen != chosen
        when (result) {
          is DownloadConcurrencySelectResult.Selected -> {
            // The record is re-read so that a pick made while the request was in flight survives.
            // That newer pick keeps the record pending so it syncs next; otherwise pending is
            // cleared.
            write(owner, latest.copy(serverSelected = result.value, pendingSync = superseded))
            DownloadConcurrencySyncOutcome.Synced(result.value)
          }
          is DownloadConcurrencySelectResult.OverLimit -> {
            val max = clampDownloadConcurrency(result.currentMax)
            // Unless superseded, the pick becomes the clamped server maximum; e.g. chosen 5 and
            // currentMax 3 store chosen 3.
            write(owner, latest.copy(chosen = if (superseded) latest.chosen else max, currentMax = result.currentMax, pendingSync = superseded))
            DownloadConcurrencySyncOutcome.OverLimit(result.currentMax)
          }
          else -> DownloadConcurrencySyncOutcome.NothingPending
        }
      },
    )
  }

  /**
   * 回灌服务端读回的权益：记下服务端选中值与上限；有待同步的本地选择时以它（钳到上限）为选中值。
   * 读回时账号已变则返回 null。
   */
  fun applyFetchedFor(owner: String, rights: DownloadConcurrencyRights): DownloadConcurrencyRights? {
    // Rights read for an account that is no longer current are dropped.
    if (currentOwner() != owner) return null
    val record = (localStore.read(owner) ?: DownloadConcurrencyLocalRecord())
      .copy(serverSelected = rights.selected, currentMax = rights.currentMax)
    // With no pending pick, chosen is cleared so only the server values remain.
    val updated = if (record.pendingSync) record else record.copy(chosen = null)
    write(owner, updated)
    return rights.copy(selected = updated.effective() ?: rights.selected)
  }

  fun syncPendingInBackground(reason: String) {
    if (currentRecord()?.pendingSync != true) return
    // If two launches overlap, the second waits on the mutex and finds nothing pending once the
    // first has succeeded.
    scope.launch { syncNow() }
  }
}
