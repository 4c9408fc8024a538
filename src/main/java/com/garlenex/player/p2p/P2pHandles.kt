package com.garlenex.player.p2p

/** How a stream is split into p2p pieces: HLS segments or fixed byte ranges. */
enum class P2pMode {
    HLS,
    BYTE_RANGE,
}

/** A p2p engine: opens channels, one per shared resource. */
interface P2pEngineHandle {
    fun openChannel(channelId: String): P2pChannelHandle

    fun shutdown()
}

/** Pieces of one resource, exchanged with peers; indices are segment or range numbers. */
interface P2pChannelHandle {
    /** The piece if a peer or the local store has it; null is a miss. */
    fun get(index: Int): ByteArray?

    /** Offers a piece fetched from the origin to peers. */
    fun put(index: Int, data: ByteArray)

    /** Peers on the channel; -1 when unknown. */
    fun peerCount(): Int

    /** Replaces the set of pieces wanted next. */
    fun setWant(indices: List<Int>)

    /** Adds pieces to the wanted set. */
    fun want(indices: List<Int>)
}

/** The engine used when p2p cannot run: it has no peers, so every read goes to the origin. */
object StubP2pEngine : P2pEngineHandle {
    override fun openChannel(channelId: String): P2pChannelHandle = StubChannel

    override fun shutdown() {}

    object StubChannel : P2pChannelHandle {
        override fun get(index: Int): ByteArray? = null

        override fun put(index: Int, data: ByteArray) {}

        override fun peerCount(): Int = 0

        override fun setWant(indices: List<Int>) {}

        override fun want(indices: List<Int>) {}
    }
}
