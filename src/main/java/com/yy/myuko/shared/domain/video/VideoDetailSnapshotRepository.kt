package com.yy.myuko.shared.domain.video

/** Locally kept video detail pages; the "strong" ones are those that depend on the membership. */
interface VideoDetailSnapshotRepository {
    /** Drops every strong snapshot, e.g. after the membership changed. */
    suspend fun invalidateAllStrong()

    /** The current owner's kept page of [videoId] (detail and latest episode list), or null. */
    fun peekFirstFrame(videoId: String): DetailPageSnapshot?
}
