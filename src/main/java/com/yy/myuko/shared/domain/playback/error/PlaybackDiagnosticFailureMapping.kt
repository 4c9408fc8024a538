/*
 * Converts a PlaybackError into a PlaybackDiagnosticFailure with a stable code string, or into
 * null for the login, ad, membership, VIP, same-quality, config, history and resource-unavailable
 * cases. toPlaybackDiagnosticFailureOrNull is the entry point. It hands Generic errors to the
 * private GenericError mapper and enriches Load.Failed with its optional detail. Both when blocks
 * are used as expressions; a new error case without a mapping here gives no diagnostic.
 */
package com.yy.myuko.shared.domain.playback.error

import com.yy.myuko.shared.domain.playback.model.PlaybackDiagnosticFailure

/**
 * Maps a generic error to a stable diagnostic code.
 */
private fun com.yy.myuko.business.base.error.GenericError.toDiagnosticErrorCode(): String =
    when (this) {
        is com.yy.myuko.business.base.error.GenericError.Network.NoConnection -> "network_unavailable"
        is com.yy.myuko.business.base.error.GenericError.Network.Http -> "http_$code"
        // These objects are matched by equality, without is. Only NoConnection and Http are type
        // checks, and Http puts its status into the code, so a 404 becomes http_404.
        com.yy.myuko.business.base.error.GenericError.Network.Unauthorized -> "network_unauthorized"
        com.yy.myuko.business.base.error.GenericError.Network.Timeout -> "network_timeout"
        com.yy.myuko.business.base.error.GenericError.Network.SSL -> "network_ssl"
        com.yy.myuko.business.base.error.GenericError.Network.DNS -> "network_dns"
        com.yy.myuko.business.base.error.GenericError.Security.Initialization -> "security_initialization"
        com.yy.myuko.business.base.error.GenericError.Security.Validation -> "security_validation"
        com.yy.myuko.business.base.error.GenericError.Security.Encryption -> "security_encryption"
        com.yy.myuko.business.base.error.GenericError.Serialization -> "serialization_failed"
        com.yy.myuko.business.base.error.GenericError.Persistence -> "persistence_failed"
        com.yy.myuko.business.base.error.GenericError.Unknown -> "playback_unknown"
    }

internal fun PlaybackError.toPlaybackDiagnosticFailureOrNull(): PlaybackDiagnosticFailure? =
    when (this) {
        PlaybackError.LoginRequired,
        is PlaybackError.AdRequired,
        is PlaybackError.MembershipRequired,
        is PlaybackError.Quality.VipRequired,
        PlaybackError.Quality.SameQuality,
        is PlaybackError.Config,
        is PlaybackError.History -> null
        // Only a play-URL rejection maps to play_url_invalid. Other load failures
        // report source_resolve_failed, with the detail category (or the reason)
        // as the message.
        is PlaybackError.Load.Failed -> detail?.takeIf {
            it.category == "play_url_invalid"
        }?.let {
            PlaybackDiagnosticFailure(
                code = "play_url_invalid",
                message = reason,
                causeClass = it.causeClass
            )
        } ?: detail?.let {
            // This runs when detail has some other category or is null. For a detail with category
            // "timeout", the message becomes "timeout", and a null category falls back to reason.
            // Only this branch copies host, duration and HTTP status. With no detail at all, the
            // final elvis gives just the code and the reason.
            PlaybackDiagnosticFailure(
                code = "source_resolve_failed",
                message = it.category ?: reason,
                causeClass = it.causeClass,
                host = it.host,
                durationMs = it.durationMs,
                httpStatusCode = it.httpStatusCode
            )
        } ?: PlaybackDiagnosticFailure("source_resolve_failed", reason)
        is PlaybackError.Load.ExchangeTokenExpired -> PlaybackDiagnosticFailure("source_resolve_failed", reason)
        is PlaybackError.Load.PlayersFailed -> PlaybackDiagnosticFailure("player_list_failed", reason)
        is PlaybackError.Load.SourcesFailed -> PlaybackDiagnosticFailure("source_list_failed", reason)
        is PlaybackError.Load.ParseFailed -> PlaybackDiagnosticFailure("source_parse_failed", reason)
        is PlaybackError.Load.UnsupportedResolver ->
            PlaybackDiagnosticFailure("resolver_unsupported", resolverType)
        is PlaybackError.Load.LocalSourceFailed -> PlaybackDiagnosticFailure("local_source_failed", reason)
        is PlaybackError.Load.Unavailable -> when (kind) {
            // This is the only load case that yields no diagnostic.
            PlaybackError.Load.UnavailableKind.ResourceUnavailable -> null
            // The code is taken from PlaybackLoadFailureReason rather than written as a literal,
            // so it always matches what that type reports.
            PlaybackError.Load.UnavailableKind.ResourceNotFound ->
                PlaybackDiagnosticFailure(PlaybackLoadFailureReason.SourceNotFound.diagnosticCode, reason)
            PlaybackError.Load.UnavailableKind.InvalidRequest ->
                PlaybackDiagnosticFailure("playback_request_invalid", reason)
        }
        is PlaybackError.Availability ->
            PlaybackDiagnosticFailure("playback_unavailable", message)
        PlaybackError.Quality.NoAvailable ->
            PlaybackDiagnosticFailure("quality_unavailable", message)
        // This object has no detail to draw from, so the cause class is the fixed value "empty".
        // That keeps it apart from the detail-based play_url_invalid report.
        PlaybackError.Quality.InvalidPlayUrl ->
            PlaybackDiagnosticFailure("play_url_invalid", message, causeClass = "empty")
        is PlaybackError.Generic -> PlaybackDiagnosticFailure(
            error.toDiagnosticErrorCode(),
            message
        )
        // Load and Quality are open interfaces; a case not listed above gives no diagnostic.
        else -> null
    }
