package com.yy.myuko.feature.secure

/** How a failed remote bind counts toward giving up (see [RemoteBindFailureCounter.onFailure]). */
enum class FailureCount { ALWAYS, IF_UNSTABLE, NEVER }

/** Where the remote give-up and fuse trip are reported: (failures or deaths, reason); null = nowhere. */
object SecureRemoteGiveUp {
    @Volatile
    var sink: ((Int, String) -> Unit)? = null
}
