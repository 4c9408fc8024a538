/*
 * Tracks which segments of the current HLS playlist have been served or prefetched and turns that
 * into per-segment buffer snapshots. All state sits behind one lock, and each table reset issues a
 * new epoch from a counter shared by all ledgers. Served or prefetched notes that carry a stale
 * epoch are dropped. recordPlaylist keeps progress only while the head URI and segment count stay
 * the same. snapshot marks a segment done if it was served, or if it was prefetched and the cached
 * callback accepts it.
 */
package com.yy.myuko.feature.videoplayer.data

import kotlinx.atomicfu.atomic

internal class HlsBufferLedger {
  private val lock = Any()
  private var segments = emptyList<String>()
  private var durationsMs = emptyList<Long>()
  private val served = HashSet<String>()
  private val prefetched = HashSet<String>()
  private var epoch = nextEpoch()

  private fun clearLocked(nextSegments: List<String>, nextDurations: List<Long>) {
    segments = nextSegments
    durationsMs = nextDurations
    served.clear()
    prefetched.clear()
    epoch = nextEpoch()
  }

  fun clear() = synchronized(lock) { clearLocked(emptyList(), emptyList()) }

  fun epoch(): Long = synchronized(lock) { epoch }

  /**
   * Keeps the segment table but drops all progress and takes a new epoch, so notes tagged before
   * the seek are ignored.
   */
  fun markSeek() = synchronized(lock) { clearLocked(segments, durationsMs) }

  fun noteServed(uri: String, segmentEpoch: Long): Unit = synchronized(lock) {
    if (segmentEpoch != epoch) return@synchronized
    // Bound the set size; start over once it grows too large.
    if (served.size >= 20000) served.clear()
    served.add(uri)
  }

  fun notePrefetched(uri: String, segmentEpoch: Long): Unit = synchronized(lock) {
    if (segmentEpoch != epoch) return@synchronized
    if (prefetched.size >= 20000) prefetched.clear()
    prefetched.add(uri)
  }

  fun recordPlaylist(uris: List<String>, durationsMs: List<Long>, ended: Boolean): Unit =
    synchronized(lock) {
      if (uris.isEmpty()) return@synchronized
      // Ended playlists, mismatched duration counts and duplicate URIs are not tracked; e.g.
      // [a,b,a] has 2 distinct of 3 URIs, so any existing table is dropped.
      if (ended ||
        durationsMs.size != uris.size ||
        uris.toSet().size != uris.size
      ) {
        if (segments.isNotEmpty()) clearLocked(emptyList(), emptyList())
        return@synchronized
      }
      // Same head and count means a refresh that keeps progress and epoch; a new head (a sliding
      // window) resets everything.
      if (segments.firstOrNull() == uris.first() && segments.size == uris.size) {
        segments = uris
        this.durationsMs = durationsMs
      } else {
        clearLocked(uris, durationsMs)
      }
    }

  fun snapshot(cached: (String) -> Boolean): HlsBufferSnapshot? = synchronized(lock) {
    if (segments.isEmpty()) return@synchronized null
    HlsBufferSnapshot(
      epoch = epoch,
      segments = segments.mapIndexed { index, url ->
        HlsBufferSegment(
          durationMs = durationsMs[index],
          done = url in served || (url in prefetched && cached(url)),
        )
      },
      headHash = segments.first().hashCode(),
    )
  }

  private companion object {
    private val epochSeq = atomic(0L)

    fun nextEpoch(): Long = epochSeq.incrementAndGet()
  }
}
