package com.yy.myuko.feature.advertising.status

/** The user's GDPR consent; [id] is the ad SDK's value of the same state. */
enum class ConsentStatus(val id: Int) {
    Unknown(0),
    Accept(1),
    Denied(2),
}
