package com.yy.myuko.business.base.rdic

/** The login session semantic calls carry: the authorization to send and the renewal after a 401. */
interface RdicSessionAuthority {
    /** The authorization value for the current session, or null when logged out. */
    suspend fun authorization(): String?

    /** Called after a 401; true when the session was renewed and the call may be sent again. */
    suspend fun renewAfterUnauthorized(): Boolean
}
