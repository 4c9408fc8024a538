/*
 * Accepts any http or https player code and returns it unchanged as the source URL, with no extra
 * headers.
 */
package com.yy.myuko.business.videodownload.source

class DirectUrlResolver : SourceResolver {
  override fun canResolve(playerCode: String): Boolean =
    playerCode.startsWith("http://") || playerCode.startsWith("https://")

  override suspend fun resolve(id: Long, playerCode: String, index: Int): ResolvedSource =
    ResolvedSource(playerCode, emptyMap())
}
