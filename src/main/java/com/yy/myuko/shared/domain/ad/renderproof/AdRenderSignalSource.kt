package com.yy.myuko.shared.domain.ad.renderproof

/** Feeds the frames and visibility of the ad on screen into the [AdRenderObservation] attached. */
interface AdRenderSignalSource {
    /** The clock the observation's times are read on. */
    fun nowMs(): Long

    /** Starts feeding [observation] (the one attached before stops being fed). */
    fun attach(observation: AdRenderObservation)

    fun detach()
}
