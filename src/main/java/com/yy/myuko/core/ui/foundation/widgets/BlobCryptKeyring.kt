package com.yy.myuko.core.ui.foundation.widgets

import java.security.PrivateKey
import java.util.concurrent.ConcurrentHashMap

/** The RSA private keys that open blobcrypt envelopes, by key version. */
object BlobCryptKeyring {
    private val keys = ConcurrentHashMap<Int, PrivateKey>()

    fun put(keyVersion: Int, key: PrivateKey) {
        keys[keyVersion] = key
    }

    fun get(keyVersion: Int): PrivateKey? = keys[keyVersion]
}
