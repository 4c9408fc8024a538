package com.yy.myuko.core.bundle

/** A bundle's version and SHA-256 digest. */
@kotlinx.serialization.Serializable
data class SlotBundle(
    val bundleVersion: Int,
    val sha256: String,
)
