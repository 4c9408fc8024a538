package com.yy.myuko.shared.domain.link

/** Hosts, confirmation flag, minimum capability and extra schemes allowed for one link surface. */
data class LinkScope(val hosts: Set<String>,
    val confirm: Boolean, val minCapability: Int, val extraSchemes: Set<String>)
