package com.yy.myuko.feature.videoplayer.orchestrator

import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.videoplayer.player.MediampPlayerPool
import com.yy.myuko.feature.videoplayer.player.Playable
import com.yy.myuko.feature.videoplayer.prefetch.Prefetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore
import org.openani.mediamp.MediampPlayer

/**
 * Default orchestrator. Holds up to three slots, each keyed by its [EpisodeTag], each with its own
 * [MediampPlayer] acquired from the pool.
 *
 * Pure bookkeeping — it owns no `remember` / `Stream` / lifecycle hooks. The returned
 * [PlayerHandle] is held by the caller; resources are released via [close].
 */
class DefaultPlayerOrchestrator(
  private val scope: CoroutineScope,
  private val pool: MediampPlayerPool,
  private val prefetcher: Prefetcher,
  private val onPositionPersist: (EpisodeTag, Long) -> Unit, // persists per-episode resume position
) : PlayerOrchestrator {
  private val log = logger(DefaultPlayerOrchestrator::class.simpleName ?: "logger")
  private val slots = mutableMapOf<EpisodeTag, Slot>()
  private val prefetchJobs = mutableMapOf<EpisodeTag, Job>()
  private val concurrencyLimiter = Semaphore(2)

  /** Monotonic LRU "last used" stamp source (no clock dependency, fully deterministic). */
  private var clock = 0L

  /**
   * Pre-increment: the first stamp is 1 and each later one is larger, so the smallest lastUsedAt
   * is the oldest use.
   */
  internal fun nextClock(): Long = ++clock

  /**
   * Best-effort live position for a slot.
   *
   * Reads `slot.player.currentPositionMillis` only when the pool still holds a player for this tag
   * (`pool.contains(slot.tag)`). Otherwise returns `slot.savedPositionMs` without touching
   * `slot.player`.
   */
  private fun readLivePosition(slot: Slot): Long {
    val player: MediampPlayer? = slot.player
    return if (player != null && pool.contains(slot.tag)) {
      player.currentPositionMillis.value
    } else {
      slot.savedPositionMs
    }
  }

  /**
   * Slots are cleared last; afterwards the next setActive starts with no slots and nothing to
   * demote.
   */
  override fun close() {
    prefetchJobs.values.forEach { it.cancel() }
    prefetchJobs.clear()
    pool.releaseAll()
    prefetcher.evictAll()
    slots.clear()
  }

  override fun setActive(tag: EpisodeTag, playable: Playable): PlayerHandle {
    // 1. Demote the previous ACTIVE slot to WARM, saving and persisting its live position.
    val previousActive = slots.values.firstOrNull { it.state == SlotState.ACTIVE && it.tag != tag }
    // The tag != tag filter means re-activating the current ACTIVE tag neither demotes nor
    // persists it.
    if (previousActive != null) {
      val lp = readLivePosition(previousActive)
      slots[previousActive.tag] =
        previousActive.copy(
          state = SlotState.WARM,
          savedPositionMs = lp,
          lastUsedAt = nextClock(),
        )
      onPositionPersist(previousActive.tag, lp)
    }

    // 2. LRU eviction: if creating a NEW tag and already at max (3) slots, evict the least-recently
    //    used non-active slot, persisting its position first.
    if (tag !in slots && slots.size >= 3) {
      // With at most one ACTIVE slot, already demoted in step 1, every existing slot is a
      // candidate here.
      val victim = slots.values.filter { it.state != SlotState.ACTIVE }.minByOrNull { it.lastUsedAt }
      if (victim != null) {
        // Read and persist before removal and clearLoadedPlayable, since readLivePosition checks
        // pool.contains for this tag.
        val lp = readLivePosition(victim)
        onPositionPersist(victim.tag, lp)
        slots.remove(victim.tag)
        pool.clearLoadedPlayable(victim.tag)
      }
    }

    // 3. Acquire (or reuse) the player for the incoming tag and register its playable, then mark
    //    it ACTIVE. savedPositionMs is preserved from a previous cycle if the same tag is
    //    re-activated; otherwise it starts at zero.
    val player = pool.acquire(tag)
    pool.setLoadedPlayable(tag, playable)
    // Without a prior slot, the constructor's stamp is replaced by the copy's later one.
    val prior = slots[tag]
    slots[tag] =
      (prior ?: Slot(tag, SlotState.ACTIVE, player, playable, 0L, nextClock())).copy(
        state = SlotState.ACTIVE,
        player = player,
        playable = playable,
        lastUsedAt = nextClock(),
      )

    // onPause uses getValue, which throws if the tag's slot was evicted or close cleared the map.
    return SlotHandle(
      tag = tag,
      player = player,
      onPause = { lastPos ->
        slots[tag] = slots.getValue(tag).copy(savedPositionMs = lastPos)
        onPositionPersist(tag, lastPos)
      },
    )
  }

  class SlotHandle(
    private val tag: EpisodeTag,
    private val player: MediampPlayer,
    private val onPause: (Long) -> Unit,
  ) : PlayerHandle
}
