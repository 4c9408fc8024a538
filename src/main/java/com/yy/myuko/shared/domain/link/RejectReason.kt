package com.yy.myuko.shared.domain.link

/** 外链被拒的原因。 */
enum class RejectReason { BadScheme, NotHttps, HostNotAllowed, IpLiteral, BadPort, UserInfo, TooLong, ControlChar, ScopeEmpty, CapabilityTooLow }
