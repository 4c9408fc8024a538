// Stand-in for androidx.webkit.WebViewFeature (androidx.webkit, Android only). This host has no
// WebView provider, so no feature is supported.
package androidx.webkit

object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

    @JvmStatic fun isFeatureSupported(feature: String): Boolean = false
}
