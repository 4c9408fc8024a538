package com.yy.myuko.feature.encryptionsdk.security

/**
 * Decides whether a business request is answered with honeypot data or passed through.
 *
 *  - `decoyEntry=true`: always serve honeypot data, regardless of the crack signal.
 *  - crack signal [CrackSignal.CONFIRMED]: serve honeypot data.
 *  - otherwise: [HoneypotDecision.PassThrough].
 */
class HoneypotBusinessHandler(
    /** Source of the current crack signal. Default [CrackSignalSource.none]. */
    private val signalSource: CrackSignalSource = CrackSignalSource.none,
    /** Time source for the token timestamps. */
    private val clock: () -> Long
) {
    private fun shouldServe(request: HoneypotBusinessRequest): Boolean {
        if (request.decoyEntry) return true  // honeypot-side independent entry
        return signalSource.current() == CrackSignal.CONFIRMED
    }

    fun handle(request: HoneypotBusinessRequest): HoneypotDecision {
        if (!shouldServe(request)) return HoneypotDecision.PassThrough
        val ts = clock()
        return HoneypotDecision.Serve(
            resolveSignature = HoneypotBusinessData.fakeResolveSignature(
                request.videoId, request.episodeNum, request.quality
            ),
            playUrl = HoneypotBusinessData.fakePlayUrl(
                request.videoId, request.episodeNum, request.quality, ts
            ),
            exchangeResponseJson = HoneypotBusinessData.fakeExchangeResponseJson(
                request.videoId, request.episodeNum, request.quality, ts
            ),
            exchangeToken = HoneypotBusinessData.fakeExchangeToken(
                request.videoId, request.episodeNum, ts
            )
        )
    }
}
