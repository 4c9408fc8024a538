/*
 * Login configuration decoded from JSON; qrLoginVersion is 0 when the field is missing.
 */
package com.yy.myuko.shared.data.auth.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class LoginConfigApiData(
    @JsonNames("qr_login_version")
    val qrLoginVersion: Int = 0,
)
