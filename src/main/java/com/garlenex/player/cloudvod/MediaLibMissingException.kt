/*
 * Signals that libzhuque_media is unavailable, and appends the cause's simple class name to the
 * message when a cause is given.
 */
package com.garlenex.player.cloudvod

/**
 * 表示 libzhuque_media 不可用。
 */
class MediaLibMissingException(cause: Throwable?) :
    IllegalStateException(
        "libzhuque_media 不可用" + (cause?.let { ": ${it.javaClass.simpleName}" } ?: ""),
        cause,
    ) {
    companion object
}
