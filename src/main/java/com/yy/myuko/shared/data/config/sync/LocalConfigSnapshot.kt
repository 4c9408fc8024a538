/*
 * Holds local config values, whether they await upload, and the owner that upload belongs to.
 */
package com.yy.myuko.shared.data.config.sync

data class LocalConfigSnapshot(
    val values: Map<String, String>,
    val pendingUpload: Boolean,
    val pendingUploadOwner: String
)
