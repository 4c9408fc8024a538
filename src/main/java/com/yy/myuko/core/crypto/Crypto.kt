package com.yy.myuko.core.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HMAC-SHA256 of [message] under [key]. */
fun hmacSha256(key: ByteArray, message: ByteArray): ByteArray =
    Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key, "HmacSHA256"))
        doFinal(message)
    }

/** Two lowercase hex digits per byte. */
fun ByteArray.toHexLowercase(): String = joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }

/** Same as [ByteArray.toHexLowercase]. */
@JvmName("hexLowercaseOf")
fun toHexLowercase(bytes: ByteArray): String = bytes.toHexLowercase()
