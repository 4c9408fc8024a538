// Stand-in for the JNI bridge of the native encryption SDK, which is not here: the library never
// loads, and each native call throws UnsatisfiedLinkError as an unlinked JNI method does.
package com.yy.myuko.feature.encryptionsdk.bridge

fun nativeMaesProcess(key: ByteArray, iv: ByteArray, data: ByteArray, encrypt: Boolean): ByteArray =
    throw UnsatisfiedLinkError("native encryption SDK not loaded")

fun nativeMbase64Process(table: ByteArray, data: ByteArray, encode: Boolean): ByteArray =
    throw UnsatisfiedLinkError("native encryption SDK not loaded")
