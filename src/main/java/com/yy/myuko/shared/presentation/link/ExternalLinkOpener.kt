/*
 * Turns a raw link into one of three outcomes: the gate's decision rejects it with a throttled
 * tip, launches it directly through openUri, or parks it in Compose state so a confirm dialog
 * stays up until confirm or cancel resolves it. The system-contact route skips the gate and hands
 * accepted links straight to openUri. pending, dialogHost and dialogInsecure are the observable
 * state the dialog reads; confirm and cancel clear pending first, so a repeated tap on either
 * returns at once.
 */
package com.yy.myuko.shared.presentation.link

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.yy.myuko.shared.domain.link.ExternalLinkGate
import com.yy.myuko.shared.domain.link.LinkDecision
import com.yy.myuko.shared.domain.link.LinkSource
import com.yy.myuko.shared.domain.link.RejectReason
import com.yy.myuko.shared.domain.link.isSystemContactLink

/**
 * capability goes to the gate unchanged, while nowMs and throttle feed only the reject-tip
 * decision, so a fixed clock and a separate throttle can be injected.
 */
class ExternalLinkOpener internal constructor(
    private val source: LinkSource,
    private val gate: ExternalLinkGate,
    private val openUri: (String) -> Unit,
    private val showTip: (String) -> Unit,
    private val capability: Int = 0,
    private val nowMs: () -> Long = ::currentEpochMillis,
    private val throttle: LinkRejectTipThrottle = LinkRejectTipThrottle.shared,
) {

    /** Non-null while the http-confirm dialog is on screen (read by the confirm dialog). */
    var pending: LinkDecision.Open? by mutableStateOf(null)
        private set

    /** displayHost shown in the pending confirm dialog. */
    var dialogHost: String by mutableStateOf("")
        private set

    /** Whether the pending confirm dialog is for a plain-http link (stronger warning). */
    var dialogInsecure: Boolean by mutableStateOf(false)
        private set

    /**
     * Evaluates [raw] through the gate and dispatches the decision. A gate failure counts as a
     * [RejectReason.BadScheme] reject. Returns `false` only when a direct launch failed.
     */
    fun open(raw: String): Boolean {
        // Any exception from evaluate is caught here, so open never throws for a gate fault; it is
        // logged and tipped exactly like a bad-scheme reject.
        val decision = runCatching { gate.evaluate(source, raw, capability) }
            .getOrElse { LinkDecision.Reject(RejectReason.BadScheme) }
        return when (decision) {
            is LinkDecision.Reject -> {
                externalLinkLogger.w {
                    "link_open source=$source decision=reject reason=${decision.reason}"
                }
                rejectTip()
                // A reject still returns true because only a failed direct launch counts as false,
                // so the return value cannot tell a reject from a success.
                true
            }
            is LinkDecision.Open -> if (decision.confirm) {
                val insecure = isPlainHttpUri(decision.uri)
                externalLinkLogger.i {
                    "link_open source=$source decision=confirm displayHost=${decision.displayHost} insecure=$insecure"
                }
                // A second open while a dialog is pending overwrites all three values, so the
                // dialog switches to the newer link and the older one is dropped without a cancel
                // log.
                dialogHost = decision.displayHost
                dialogInsecure = insecure
                pending = decision
                true
            } else {
                externalLinkLogger.i {
                    "link_open source=$source decision=open displayHost=${decision.displayHost}"
                }
                launch(decision)
            }
        }
    }

    /**
     * The system-contact route. It does not go through the http gate: only links accepted by
     * [isSystemContactLink] are handed unchanged to [openUri]; anything else is rejected.
     *
     * Returns `true` when the system handler accepted the URI, `false` when it was rejected or
     * refused — in which case the throttled reject tip is shown.
     */
    fun openSystemContact(raw: String): Boolean {
        if (!isSystemContactLink(raw)) {
            externalLinkLogger.w {
                "link_open source=$source decision=reject reason=NotSystemContact"
            }
            rejectTip()
            return false
        }
        val scheme = raw.substringBefore(':').lowercase()
        val opened = runCatching { openUri(raw) }.isSuccess
        // Logs the scheme only, never the rest of the URI.
        externalLinkLogger.i {
            "link_open source=$source decision=system scheme=$scheme ok=$opened"
        }
        // Here a refused launch both returns false and shows the tip, whereas a failed direct
        // launch in open is only logged and returned as false.
        if (!opened) rejectTip()
        return opened
    }

    /** Fires the low-frequency reject tip for [source] if the throttle allows it. */
    private fun rejectTip() {
        // The throttle alone decides from source and the nowMs reading whether the tip appears;
        // with the default shared instance that decision spans every opener.
        if (throttle.shouldShow(source, nowMs())) showTip("这个链接不能打开")
    }

    /** Confirm the pending http open: launches it, then shows the throttled reject tip if the OS
     *  could not open it. */
    fun confirm() {
        // pending is cleared before launching so the dialog hides whatever the launch outcome.
        val open = pending ?: return
        pending = null
        externalLinkLogger.i { "link_open source=$source decision=confirmed displayHost=${open.displayHost}" }
        if (!launch(open)) rejectTip()
    }

    /** Cancel the pending http open. */
    fun cancel() {
        val open = pending ?: return
        pending = null
        externalLinkLogger.i { "link_open source=$source decision=cancelled displayHost=${open.displayHost}" }
    }

    /**
     * runCatching turns any openUri exception into false, and each caller decides whether that
     * deserves a tip.
     */
    private fun launch(open: LinkDecision.Open): Boolean =
        runCatching { openUri(open.uri) }
            .onFailure {
                // OS refused / no handler — never crash; only the display host is logged.
                externalLinkLogger.w {
                    "link_open source=$source decision=launch_failed displayHost=${open.displayHost}"
                }
            }
            .isSuccess
}
