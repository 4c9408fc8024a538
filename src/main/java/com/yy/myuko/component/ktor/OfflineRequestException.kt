package com.yy.myuko.component.ktor

import java.io.IOException

/** Thrown by [OfflineRequestGuard] when the network is reported unavailable. */
class OfflineRequestException : IOException("Network is offline; request not sent")
