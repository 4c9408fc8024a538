/*
 * Holds a rename in progress: the device id, the requested name, and the name it had before.
 */
package com.yy.myuko.shared.presentation.screen.device

data class PendingRename(
    val deviceId: String,
    val newName: String,
    val previousName: String,
)
