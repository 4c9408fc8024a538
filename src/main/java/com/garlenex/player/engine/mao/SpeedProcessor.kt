package com.garlenex.player.engine.mao

import java.nio.ByteBuffer

/** Changes the speed of 16-bit PCM audio without changing its pitch. */
interface SpeedProcessor {
    fun configure(sampleRate: Int, channels: Int, speed: Float)

    fun queueInput(input: ByteBuffer)

    fun queueEndOfStream()

    /** Frames the last drain produced after end of stream. */
    fun lastDrainTailFrames(): Int

    /** Processed PCM ready to read. */
    fun output(): ByteBuffer
}
