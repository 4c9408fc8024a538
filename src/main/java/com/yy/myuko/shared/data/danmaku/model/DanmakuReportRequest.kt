/*
 * Serializable request body that reports a danmaku by its id, with a reason type, an optional
 * detail and an optional author-block flag.
 */
package com.yy.myuko.shared.data.danmaku.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental kotlinx.serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
internal data class DanmakuReportRequest(
    private val danmakuId: String,
    private val reasonType: String,
    private val reasonDetail: String = "",
    // Only written when set, even if defaults are encoded
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    private val blockAuthor: Boolean? = null
)
