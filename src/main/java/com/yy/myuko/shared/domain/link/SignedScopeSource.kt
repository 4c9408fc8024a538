/*
 * Supplies the latest verified scope for a source; the empty implementation holds none, so every
 * lookup gives null.
 */
package com.yy.myuko.shared.domain.link

/** 已验签的外链范围；没有或已过期时为 null。 */
interface SignedScopeSource {
    fun latestVerified(source: LinkSource): VerifiedScope?
}

/** 没有任何验签范围的源。 */
object EmptySignedScopeSource : SignedScopeSource {
    override fun latestVerified(source: LinkSource): VerifiedScope? = null
}
