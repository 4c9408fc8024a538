package com.yy.myuko.shared.domain.link

import com.yy.myuko.shared.data.clock.serverCorrectedNowMs
import kotlinx.coroutines.sync.Mutex

/**
 * Holds the verified signed scopes in memory and hands them out only while they have not expired.
 */
public class SignedLinkScopeSource(
    private val api: LinkScopeApi,
    private val verifier: ScopeSignatureVerifier,
    private val nowMs: () -> Long = { serverCorrectedNowMs() },
) : SignedScopeSource {
    // Read without locking; updates must replace the whole map, not mutate it.
    @Volatile private var verified: Map<LinkSource, VerifiedScope> = emptyMap()
    private val refreshLock = Mutex()

    /** Returns the verified scope of a signed source, or null when there is none or it has expired. */
    override fun latestVerified(source: LinkSource): VerifiedScope? = if (source !in SIGNED_LINK_SOURCES) null else verified[source]
        ?.takeIf { it.expiresAtEpochMs > nowMs() }

}
