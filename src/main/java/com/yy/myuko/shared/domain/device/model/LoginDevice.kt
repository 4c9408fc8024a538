/*
 * Holds one logged-in device and its status flags.
 */
package com.yy.myuko.shared.domain.device.model

data class LoginDevice(
    val id: String,
    val deviceId: String,
    val deviceName: String,
    val deviceModel: String,
    val os: String,
    val osVersion: String,
    val isPrimary: Boolean,
    val isCurrent: Boolean,
    val isOnline: Boolean,
    val lastLogin: Long
) {
    /**
     * True only when the device is neither current nor primary, so a primary device that is not
     * current gives false.
     */
    val canDelete: Boolean get() = !isCurrent && !isPrimary
}
