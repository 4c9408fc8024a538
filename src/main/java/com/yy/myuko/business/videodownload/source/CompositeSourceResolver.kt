/*
 * Delegates to the first inner resolver, in list order, that accepts the player code; canResolve
 * is true if any resolver does.
 */
package com.yy.myuko.business.videodownload.source

import java.util.NoSuchElementException

class CompositeSourceResolver(
    private val resolvers: List<SourceResolver>,
) : SourceResolver {

    override fun canResolve(playerCode: String): Boolean =
        resolvers.any { it.canResolve(playerCode) }

    /**
     * When no resolver matches, this throws NoSuchElementException before any resolver runs.
     */
    override suspend fun resolve(
        id: Long,
        playerCode: String,
        option: Int,
    ): ResolvedSource = (resolvers.firstOrNull { it.canResolve(playerCode) } ?: throw NoSuchElementException("No resolver found for playerCode: $playerCode"))
        .resolve(id, playerCode, option)
}
