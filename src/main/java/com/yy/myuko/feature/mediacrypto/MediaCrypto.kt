package com.yy.myuko.feature.mediacrypto

import kotlinx.io.Sink
import kotlinx.io.Source
import kotlinx.io.files.Path

/** Encrypts media files as they are written and decrypts them for playback. */
interface MediaCrypto {
    fun decryptingRandomAccess(path: Path): RandomAccessSource

    fun decryptingSource(path: Path): Source

    fun encryptingSink(path: Path): Sink

    /** Appends to an encrypted file that already holds [plaintextOffset] plaintext bytes. */
    fun resumingEncryptingSink(path: Path, plaintextOffset: Long): Sink
}
