/*
 * Models race events: a stagger timer expiring for a generation, or an endpoint finishing with its
 * send outcome.
 */
package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.feature.addressing.model.Endpoint

private sealed interface RaceEvent<out R> {
    data class StaggerExpired(val generation: Int) : RaceEvent<Nothing>
    data class Finished<R>(val endpoint: Endpoint, val outcome: SendOutcome<R>) : RaceEvent<R>
}
