package com.yy.myuko.business.hotplug.event

/** Things done to the patch outside synthesis and loading. */
sealed interface HotplugOperationEvent {
    /** The first launch with a new patch crashed; the patch was cleared. */
    data object LoadException : HotplugOperationEvent
}
