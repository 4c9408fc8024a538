package com.yy.myuko.feature.advertising.status

/** Whether the user is age-restricted; [id] is the ad SDK's value of the same state. */
enum class UserAgeStatus(val id: Int) {
    Unknown(0),
    Restricted(1),
    NotRestricted(2),
}
