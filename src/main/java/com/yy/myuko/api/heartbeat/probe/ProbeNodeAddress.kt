package com.yy.myuko.api.heartbeat.probe

/** The endpoint address of an event's [node]; "" when it names none. */
fun nodeAddressOrEmpty(node: String?): String = node?.trim().orEmpty()
