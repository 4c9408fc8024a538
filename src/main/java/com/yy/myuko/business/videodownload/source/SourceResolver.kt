package com.yy.myuko.business.videodownload.source

/** Turns a player code (and episode option) into a URL to download from. */
interface SourceResolver {
    fun canResolve(playerCode: String): Boolean

    suspend fun resolve(id: Long, playerCode: String, option: Int): ResolvedSource
}

/** What a resolver learnt about a source beyond its URL and headers. */
interface SourceMetadata
