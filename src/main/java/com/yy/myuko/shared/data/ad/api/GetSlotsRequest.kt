package com.yy.myuko.shared.data.ad.api

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault is an experimental kotlinx.serialization API, so using it needs this opt-in.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class GetSlotsRequest(
    /** Left out of the encoded form when null. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val slotCode: String? = null,
)
