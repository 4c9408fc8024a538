package com.yy.myuko.feature.riskcollector

/** Gives a fresh challenge nonce when the collect context carries none. */
interface NonceSource {
    fun next(): String
}
