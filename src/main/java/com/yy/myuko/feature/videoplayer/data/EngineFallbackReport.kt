/*
 * Turns ';', '=', CR and LF into spaces, then trims.
 */
package com.yy.myuko.feature.videoplayer.data

internal fun String.sanitized(): String = replace(';', ' ').replace('=', ' ').replace('\n', ' ').replace('\r', ' ').trim()
