package com.yy.myuko.business.hotplug.core

/** How the previous process with a patch loaded ended. */
enum class PatchPrevExit {
    CRASH,
    NOT_CRASH,
    UNKNOWN,
}
