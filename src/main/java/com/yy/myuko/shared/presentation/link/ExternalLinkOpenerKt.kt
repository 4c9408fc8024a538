/*
 * Holds the helpers and Compose wiring behind ExternalLinkOpener. rememberExternalLinkOpener
 * resolves a gate once and builds an opener bound to the current uri handler and toaster. It then
 * renders that opener's confirm dialog in the same composition. The dialog reads the opener's
 * observable state and routes dismiss and confirm back to cancel and confirm.
 */
package com.yy.myuko.shared.presentation.link

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.link.DefaultExternalLinkGate
import com.yy.myuko.shared.domain.link.EmptySignedScopeSource
import com.yy.myuko.shared.domain.link.ExternalLinkGate
import com.yy.myuko.shared.domain.link.LinkSource
import com.yy.myuko.shared.domain.link.LocalLinkScopeTables
import com.yy.myuko.shared.presentation.widget.ConfirmDialog
import org.koin.mp.KoinPlatform

/**
 * Lazy, so the logger is created on the first log call.
 */
internal val externalLinkLogger: Logger by lazy { logger("ExternalLink") }

fun isPlainHttpUri(uri: String): Boolean = uri.startsWith("http://")

fun linkConfirmMessage(displayHost: String, insecure: Boolean): String =
    if (insecure) "即将打开 $displayHost（非加密链接）" else "即将打开 $displayHost"

@Composable
private fun ExternalLinkConfirmDialog(opener: ExternalLinkOpener) {
    val pending = opener.pending
    // Visibility follows pending alone, and the title is rebuilt from dialogHost and
    // dialogInsecure on each recomposition. Dismissing counts as cancel.
    ConfirmDialog(
        visible = pending != null,
        message = linkConfirmMessage(opener.dialogHost, opener.dialogInsecure),
        onDismiss = { opener.cancel() },
        onConfirm = { opener.confirm() },
        confirmText = "打开",
    )
}

/**
 * Remembers an [ExternalLinkOpener] for [source] and renders its confirm dialog.
 *
 * Content composables call `opener.open(url)` at their click site for http(s) links and
 * `opener.openSystemContact(url)` for system-contact links. Links are launched through
 * `LocalUriHandler`; reject tips go to `LocalToaster`. The gate comes from Koin and falls back to a
 * [DefaultExternalLinkGate] when none is registered.
 */
@Composable
fun rememberExternalLinkOpener(source: LinkSource, capability: Int = 0): ExternalLinkOpener {
    val uriHandler = LocalUriHandler.current
    val toaster = LocalToaster.current
    // Resolved once per call site and never re-resolved, so a gate registered in Koin later is not
    // picked up here.
    val gate = remember { resolveExternalLinkGate() }
    // Keyed on every captured value, so a new handler, toaster, source or capability builds a
    // fresh opener and drops any pending confirmation held by the old one.
    val opener = remember(source, gate, uriHandler, toaster, capability) {
        ExternalLinkOpener(
            source = source,
            gate = gate,
            openUri = { uri -> uriHandler.openUri(uri) },
            showTip = { message -> toaster.show(message) },
            capability = capability,
        )
    }
    ExternalLinkConfirmDialog(opener)
    return opener
}

private fun resolveExternalLinkGate(): ExternalLinkGate =
    try {
        // Both a throw from the Koin lookup and a missing binding fall back to a default gate over
        // LocalLinkScopeTables with EmptySignedScopeSource.
        KoinPlatform.getKoin().scopeRegistry.rootScope.getOrNull<ExternalLinkGate>()
    } catch (e: Throwable) {
        null
    } ?: DefaultExternalLinkGate(LocalLinkScopeTables(EmptySignedScopeSource), "")
