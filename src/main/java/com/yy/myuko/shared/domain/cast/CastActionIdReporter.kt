/*
 * Wraps a CastEventReporter and adds an "aid" attribute to each event between startAction and the
 * end of that action. report skips the tag when diagnostics are off, no action is active, the
 * caller already set aid, or the event comes before connecting. The id is cleared after
 * cast_session_end or a failed cast_connect_result.
 */
package com.yy.myuko.shared.domain.cast

import kotlin.random.Random

class CastActionIdReporter(
    private val delegate: CastEventReporter,
    private val newId: () -> String = {
        Random.nextInt().toUInt().toString(16).padStart(8, '0')
    },
) : CastEventReporter {

    @Volatile
    private var actionId: String? = null

    @Volatile
    private var diagEnabled: Boolean = true

    fun setDiagEnabled(diagEnabled: Boolean) {
        this.diagEnabled = diagEnabled
    }

    fun startAction() {
        actionId = newId()
    }

    override fun report(name: String, attributes: Map<String, String>) {
        val aid = actionId
        val merged = if (!diagEnabled || aid == null || attributes.containsKey("aid") || name in PRE_CONNECT) {
            attributes
        } else {
            attributes + ("aid" to aid)
        }
        delegate.report(name, merged)
        if (name == "cast_session_end" ||
            (name == "cast_connect_result" && merged["result"] == "failure")
        ) {
            // Cleared only after delegating, so the ending event itself still carries the aid.
            actionId = null
        }
    }

    companion object {
        private val PRE_CONNECT = setOf("cast_entry_click", "cast_device_search")
    }
}
