package com.yy.myuko.shared.domain.phoneconfirm.model

/**
 * One pending confirmation from the server: the device and region asking, when it was made and
 * when it lapses, and the numbers offered to choose from.
 */
data class PhoneConfirmRequest(
    val requestId: String,
    val type: PhoneConfirmType,
    val deviceName: String?,
    val ipRegion: String?,
    val createdAt: String?,
    val createdAtMillis: Long?,
    val expiresAtMillis: Long?,
    val choices: List<Int>,
) {
    /** The creation time as the server wrote it. */
    val createdAtRaw: String? get() = createdAt
}
