package com.yy.myuko.shared.domain.welfare

/** What lets a user make up a missed sign-in without the ad task. */
sealed interface SignInMakeupPrivilege {
    /** No privilege: the make-up goes through the ad task. */
    data object None : SignInMakeupPrivilege
}

/** Decides the user's make-up privilege. */
fun interface SignInMakeupPrivilegePolicy {
    fun privilege(): SignInMakeupPrivilege
}

/** The policy when no privilege is offered. */
object NoSignInMakeupPrivilege : SignInMakeupPrivilegePolicy {
    override fun privilege(): SignInMakeupPrivilege = SignInMakeupPrivilege.None
}
