package com.yy.myuko.shared.data.phoneconfirm.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive

/** One pending confirmation as the server lists it; [toRequest] checks and cleans it. */
@Serializable
data class PhoneConfirmPendingItem(
    val requestId: String? = null,
    val type: String? = null,
    val deviceName: String? = null,
    val ipRegion: String? = null,
    /** Epoch seconds or milliseconds, or ISO text. */
    val createdAt: JsonPrimitive? = null,
    val expiresAt: JsonPrimitive? = null,
    val choices: List<JsonPrimitive>? = null,
)

/** Answer of `phone.confirm.pending`. */
@Serializable
data class PhoneConfirmPendingApiData(val list: List<PhoneConfirmPendingItem> = emptyList())

/** Answer of `phone.confirm.answer`. */
@Serializable
data class PhoneConfirmAnswerApiData(val success: Boolean = true, val message: String = "")
