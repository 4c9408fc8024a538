package com.yy.myuko.core.ui.foundation.widgets

/** A cover model after [sanitizeCoverModel], with the problem found in the original, if any. */
internal data class CoverModel(val model: Any?, val issue: CoverUrlIssue?)

/** What was wrong with a cover URL. */
internal enum class CoverUrlIssue(val logName: String) {
    Empty("empty"),
    NoScheme("no_scheme"),
    ProtocolRelative("protocol_relative"),
    NotImage("not_image"),
}
