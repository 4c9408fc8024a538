package com.yy.myuko.api.heartbeat

/** The device fields a heartbeat sends, read anew on each beat. */
fun interface HeartbeatDeviceFields {
    fun read(): HeartbeatDeviceInfo
}
