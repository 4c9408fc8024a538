package com.yy.myuko.feature.cast.dlna

import com.yy.myuko.feature.cast.ssdp.DeviceInfo
import java.util.concurrent.ConcurrentHashMap

/** Renderers that announce Seek but failed it: they are offered no seeking for the rest of the process. */
object CastSeekSupport {
    private val unseekable = ConcurrentHashMap.newKeySet<String>()

    fun markUnseekable(device: DeviceInfo) {
        unseekable.add(device.udn)
    }

    fun isUnseekable(device: DeviceInfo): Boolean = device.udn in unseekable
}
