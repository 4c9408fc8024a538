package com.yy.myuko.shared.presentation.screen.episode.statemachine.playback

/**
 * HTTP statuses with which a server turns a play source away (unauthorized, forbidden, gone): the
 * signed address has expired or was revoked, so a renewed address may play again.
 */
internal val PLAYBACK_SOURCE_REJECTION_STATUS_CODES: Set<Int> = setOf(401, 403, 410)

/**
 * A failed request counts as a rejected source when its status is one of
 * [PLAYBACK_SOURCE_REJECTION_STATUS_CODES]; once a frame has rendered, a 404 counts too, since the
 * source that played is no longer served.
 */
internal fun isPlaybackSourceRejection(httpStatusCode: Int, firstFrameRendered: Boolean): Boolean =
    httpStatusCode in PLAYBACK_SOURCE_REJECTION_STATUS_CODES || (firstFrameRendered && httpStatusCode == 404)

/**
 * Before the first frame only forbidden and gone are sure rejections; any other status is taken
 * as one only once it [repeated].
 */
internal fun isConfirmedPreFirstFrameRejection(httpStatusCode: Int, repeated: Boolean): Boolean =
    httpStatusCode == 403 || httpStatusCode == 410 || repeated

/**
 * The rejected resource without its query and fragment, so a renewal that only signs the same
 * address anew is known as the same resource. Null without an address.
 */
internal fun rejectedResourceKey(resourceUrl: String?): String? =
    resourceUrl?.substringBefore('#')?.substringBefore('?')?.takeIf { it.isNotEmpty() }

/**
 * A startup that timed out (player code ZQ_1001, network timeout) before this request rendered
 * any frame.
 */
internal fun isStartupTimeoutBeforeFirstFrame(diagnosticCode: String?, renderedThisRequest: Boolean): Boolean =
    diagnosticCode == "ZQ_1001" && !renderedThisRequest
