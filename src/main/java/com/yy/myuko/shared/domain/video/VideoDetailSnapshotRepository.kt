package com.yy.myuko.shared.domain.video

/** Locally kept video detail pages; the "strong" ones are those that depend on the membership. */
interface VideoDetailSnapshotRepository {
    /** Drops every strong snapshot, e.g. after the membership changed. */
    suspend fun invalidateAllStrong()

    /** The detail page of [videoId] last kept for the current owner, with its latest episode list; null when none is kept. */
    fun peekFirstFrame(videoId: String): DetailPageSnapshot?
}
