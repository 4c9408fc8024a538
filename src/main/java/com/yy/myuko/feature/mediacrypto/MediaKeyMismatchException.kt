package com.yy.myuko.feature.mediacrypto

/** The file was encrypted under a key other than the one at hand. */
class MediaKeyMismatchException(message: String) : Exception(message)
