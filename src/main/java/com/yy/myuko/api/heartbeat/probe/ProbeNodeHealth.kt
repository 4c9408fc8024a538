package com.yy.myuko.api.heartbeat.probe

/**
 * The per-node challenge aggregate.
 *
 *  - [node]: the node tag.
 *  - [state]: the node's probe verdict ([ProbeNodeState]).
 *  - [provenAgoMs]: ms since the last proven success, if any.
 *  - [failKind]: the kind of the last failure, if any.
 *  - [inUse]: whether the node is reserved by a real request.
 *  - [realFailStreak]: the real-request consecutive-failure streak.
 *  - [filler]: whether this node was the filler of the op that refreshed it.
 *  - [due]: null when no `due` value was given.
 */
data class ProbeNodeHealth(
    val node: String,
    val state: ProbeNodeState,
    val provenAgoMs: Long? = null,
    val failKind: String? = null,
    val inUse: Boolean = false,
    val realFailStreak: Int = 0,
    val filler: Boolean = false,
    val due: Boolean? = null,
)
