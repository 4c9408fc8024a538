package com.yy.myuko.core.platform

sealed class Platform {
    abstract val name: String
    abstract val arch: Arch

    open val osVersion: String
        get() = ""

    open val deviceModel: String
        get() = ""

    val nameAndArch: String
        get() = "$name ${arch.displayName}"

    /**
     * Because this is final, data subclasses such as Android get no generated toString and print
     * as name plus arch display name.
     */
    final override fun toString(): String = nameAndArch

    sealed class Mobile : Platform()

    data class Android(
        override val arch: Arch,
        override val osVersion: String = "",
        override val deviceModel: String = "",
    ) : Mobile() {
        override val name: String
            get() = "Android"
    }
}
