package com.yy.myuko.feature.encryptionsdk.security

/** Whether the running app is known to be cracked (a confirmed honeypot environment). */
enum class CrackSignal { NONE, UNKNOWN, CONFIRMED }

/** The business call a honeypot answer stands in for. */
enum class HoneypotBusinessOp { RESOLVE, PLAY, EXCHANGE }
