/*
 * Computes MD5, SHA-1 or SHA-256 digests of a ByteString through java.security.MessageDigest.
 */
package com.yy.myuko.core.io

import java.security.MessageDigest
import kotlinx.io.bytestring.ByteString


/**
 * javaName is what MessageDigest.getInstance receives, and each digest call gets a fresh instance.
 */
enum class DigestAlgorithm(internal val javaName: String) {
    MD5("MD5"),
    SHA1("SHA-1"),
    SHA256("SHA-256"),
}

/** The [algorithm] digest of these bytes. */
fun ByteString.digest(algorithm: DigestAlgorithm): ByteArray =
    MessageDigest.getInstance(algorithm.javaName).digest(toByteArray())

/** Same as [ByteString.digest]. */
@JvmName("digestOf")
fun digest(bytes: ByteString, algorithm: DigestAlgorithm): ByteArray = bytes.digest(algorithm)
