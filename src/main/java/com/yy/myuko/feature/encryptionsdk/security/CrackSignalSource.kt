package com.yy.myuko.feature.encryptionsdk.security

fun interface CrackSignalSource {
    fun current(): CrackSignal

    companion object {
        /**
         * Shared fallback source; every call to current() returns CrackSignal.NONE, whoever calls
         * it.
         */
        val none: CrackSignalSource = CrackSignalSource { CrackSignal.NONE }
    }
}
