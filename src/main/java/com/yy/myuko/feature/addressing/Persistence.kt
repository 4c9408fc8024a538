package com.yy.myuko.feature.addressing

/** Where the addressing client keeps its state between runs, as bytes by key. */
interface Persistence {
    fun load(key: String): ByteArray?

    fun store(key: String, value: ByteArray)

    fun remove(key: String)
}
