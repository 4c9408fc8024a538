/*
 * A serializable batch of behavior events keyed by id, and the queue contract that stores, lists
 * and removes batches by that id.
 */
package com.yy.myuko.shared.data.behavior

import com.yy.myuko.shared.data.behavior.model.BehaviorEventDto
import kotlinx.serialization.Serializable

@Serializable
data class BehaviorPendingSegment(
    val id: String,
    val events: List<BehaviorEventDto>,
)
/** 上报失败、待重放的行为埋点段队列。 */
interface BehaviorPendingQueue {
    fun list(): List<BehaviorPendingSegment>

    fun save(segment: BehaviorPendingSegment)

    fun delete(id: String)
}
