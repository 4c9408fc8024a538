/*
 * Holds a serializable list of string ids, empty by default.
 */
package com.yy.myuko.shared.data.video.local

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses the default when input omits ids.
 */
@Serializable
data class DetailFirstFrameIndex(val ids: List<String> = emptyList())
