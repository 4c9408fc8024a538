package com.yy.myuko.component.ktor.addressing

/** Mirrors the real-probe switch to the native library; true when it was delivered now. */
fun applyRealProbeToNative(enabled: Boolean): Boolean = GarlenexRealProbeHook.set(enabled)
