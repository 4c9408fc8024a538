package com.garlenex.player.net

import android.net.http.X509TrustManagerExtensions
import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.CertificatePinner
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * 网络出口 — 带 SSL Pinning 的 HttpURLConnection / OkHttp 封装。
 *
 * 证书固定使用 [updatePins] 设置的 host → SPKI pin 映射；未设置 pin 时连接保持系统默认校验。
 */
object SecureNetworkClient {

    @Volatile private var cachedOkHttpClient: OkHttpClient? = null
    @Volatile private var sslSocketFactory: SSLSocketFactory? = null
    @Volatile private var trustManager: X509TrustManager? = null
    @Volatile private var pinnedHosts: Map<String, List<String>> = emptyMap()

    /** Whether custom certificate pinning is enabled */
    val pinningEnabled: Boolean get() = _pinningEnabled
    @Volatile private var _pinningEnabled = true

    /**
     * Builds the OkHttp client: pooled connections, timeouts, no proxy,
     * and certificate pins when any are configured.
     */
    private fun buildOkHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectionPool(ConnectionPool(4, 30, TimeUnit.SECONDS))
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .proxy(java.net.Proxy.NO_PROXY)

        // With no pins, no CertificatePinner is set and OkHttp keeps its default certificate
        // checks. Each pin is passed as is, so it must use the "sha256/" + base64 form that
        // spkiPin produces.
        if (pinningEnabled && pinnedHosts.isNotEmpty()) {
            val patBuilder = CertificatePinner.Builder()
            for ((hostname, pins) in pinnedHosts) {
                for (pin in pins) {
                    patBuilder.add(hostname, pin)
                }
            }
            builder.certificatePinner(patBuilder.build())
        }

        return builder.build()
    }

    private fun getOrCreateSSLSocketFactory(): SSLSocketFactory {
        sslSocketFactory?.let { return it }
        synchronized(this) {
            // Second check under the lock stops two racing threads from each building a factory.
            sslSocketFactory?.let { return it }
            // The trust manager and factory take the pinnedHosts value current at this moment;
            // rebuildClients clears them so the next call picks up new pins.
            val tm = PinningTrustManager(pinnedHosts)
            trustManager = tm
            val sc = SSLContext.getInstance("TLS")
            sc.init(null, arrayOf(tm), null)
            val factory = sc.socketFactory
            sslSocketFactory = factory
            return factory
        }
    }

    private fun rebuildClients() {
        synchronized(this) {
            // Connections opened earlier keep the factory they were given. The OkHttp client is
            // rebuilt eagerly, while the socket factory is rebuilt lazily on the next pinned
            // openConnection.
            sslSocketFactory = null
            trustManager = null
            cachedOkHttpClient = buildOkHttpClient()
        }
    }

    /**
     * Get the cached OkHttpClient.
     * Lazily creates the client on first access.
     * OkHttpClient 已强制 NO_PROXY，无需额外传参。
     */
    val okHttpClient: OkHttpClient
        get() {
            cachedOkHttpClient?.let { return it }
            synchronized(this) {
                // Same double check as the socket factory: only one thread builds the client.
                cachedOkHttpClient?.let { return it }
                val client = buildOkHttpClient()
                cachedOkHttpClient = client
                return client
            }
        }

    /**
     * 解析一个 host pin/hostname pattern 是否匹配给定 hostname。
     *
     * 支持规则：
     *   1) 精确匹配：pattern == hostname
     *   2) 通配符匹配：pattern 以 "*." 开头，且 hostname 以 pattern 去掉 "*" 后的后缀结尾
     *      例："*.example.com" 匹配 "api.example.com"
     */
    internal fun matchesHostPattern(pattern: String, hostname: String): Boolean {
        // Example: "*.example.com" gives suffix ".example.com", so "api.example.com" matches, but
        // "example.com" itself does not end with that suffix and does not match.
        if (pattern == hostname) return true
        if (pattern.startsWith("*.")) {
            val suffix = pattern.substring(1)  // ".example.com"
            if (hostname.endsWith(suffix) && hostname.contains('.')) {
                return true
            }
        }
        return false
    }

    /**
     * Open an HTTPS connection with SSL pinning.
     *
     * @param urlStr  Full URL string.
     *                PASSED DIRECTLY to URL(urlStr) — never reconstructed or decomposed.
     * @param useSystemProxy  true 时使用系统代理；默认绕过系统代理。
     * @param requirePinning  设为 true 时，没有 pin 覆盖该 URL 的 host 则抛 IllegalStateException。
     */
    fun openConnection(
        urlStr: String,
        useSystemProxy: Boolean = false,
        requirePinning: Boolean = false,
    ): HttpURLConnection {
        // A malformed URL throws here, before any pin check.
        val url = URL(urlStr)

        // This checks that some configured pin pattern covers this URL's host.
        if (requirePinning && pinnedHosts.keys.none { matchesHostPattern(it, url.host) }) {
            throw IllegalStateException(
                "SSL Pinning required but not configured. " +
                        "Call SecureNetworkClient.configure() before making ZQMF requests."
            )
        }

        val connection = (if (useSystemProxy) {
            url.openConnection()           // honor system proxy
        } else {
            url.openConnection(Proxy.NO_PROXY)      // bypass system proxy
        }) as HttpURLConnection

        // Plain http connections, and any state without pins, keep the platform default socket
        // factory and hostname verifier.
        if (connection is HttpsURLConnection && pinningEnabled && pinnedHosts.isNotEmpty()) {
            val factory = getOrCreateSSLSocketFactory()
            val tm = trustManager
            // rebuildClients can clear trustManager between the two calls; the connection then
            // keeps the platform defaults.
            if (tm != null) {
                connection.sslSocketFactory = factory
                connection.hostnameVerifier = PinningHostnameVerifier(pinnedHosts)
            }
        }

        return connection
    }

    // ── Custom Tls Pinning ───────────────────────────────────────────────────

    /**
     * X509TrustManager that delegates chain verification to the platform default.
     */
    internal class PinningTrustManager(
        private val pins: Map<String, List<String>>,
    ) : X509TrustManager {
        private val defaultTrustManager: X509TrustManager

        init {
            val factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            // first() throws NoSuchElementException if the default factory offers no
            // X509TrustManager.
            defaultTrustManager = factory.trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()
        }

        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            defaultTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
            chain: Array<X509Certificate>,
            authType: String,
        ) {
            defaultTrustManager.checkServerTrusted(chain, authType)
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return defaultTrustManager.acceptedIssuers
        }
    }

    /**
     * HostnameVerifier that combines default hostname matching with SPKI pin matching
     * against the platform-verified certificate chain.
     */
    internal class PinningHostnameVerifier(
        private val pins: Map<String, List<String>>,
    ) : HostnameVerifier {
        private val defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

        private fun findPinsForHost(host: String): List<String>? {
            // The first matching pattern in map iteration order decides which pins apply.
            for ((pattern, value) in pins) {
                if (matchesHostPattern(pattern, host)) return value
            }
            return null
        }

        /**
         * 通过平台默认 X509TrustManager（经 X509TrustManagerExtensions，带 hostname）
         * 重新验证证书链，返回平台认可的链；验证失败时抛异常。
         */
        private fun platformVerifiedChain(
            certs: List<X509Certificate>,
            hostname: String,
        ): List<X509Certificate> {
            val factory = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            factory.init(null as KeyStore?)
            val systemTm = factory.trustManagers
                .filterIsInstance<X509TrustManager>()
                .first()
            // X509TrustManagerExtensions returns the chain the platform built and trusted, which
            // can include a trusted root the server never sent. It throws when the chain is not
            // trusted for this hostname.
            return X509TrustManagerExtensions(systemTm).checkServerTrusted(certs.toTypedArray(), "RSA", hostname)
        }

        /**
         * Order matters: hostname check first, then hosts without a matching pattern pass. Pins
         * are compared against the platform-verified chain rather than the raw peer list, so extra
         * unrelated certificates the server sends cannot satisfy a pin.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean {
            // Step 1: Default hostname verification
            if (!defaultVerifier.verify(hostname, session)) {
                Log.w("[zhuque][ssl]", "Hostname verification failed for $hostname")
                return false
            }
            // Step 2: SPKI pin check
            val pins = findPinsForHost(hostname) ?: return true
            val certs = try {
                session.peerCertificates
            } catch (_: Exception) {
                Log.w("[zhuque][ssl]", "Cannot get peer certificates for $hostname")
                return false
            }
            val x509Certs = certs.filterIsInstance<X509Certificate>()
            val chain = try {
                platformVerifiedChain(x509Certs, hostname)
            } catch (e: Exception) {
                Log.e("[zhuque][ssl]",
                    "Certificate pinning failed for $hostname — platform chain check: ${e.javaClass.simpleName}")
                return false
            }
            if (pinsMatch(pins, chain)) return true
            Log.e("[zhuque][ssl]", "Certificate pinning failed for $hostname — no matching pin found")
            return false
        }
    }

    /**
     * Returns true if any cert in the **verified** chain has a SPKI pin matching one of [expectedPins].
     */
    internal fun pinsMatch(expectedPins: List<String>, verifiedChain: List<X509Certificate>): Boolean {
        if (verifiedChain.isEmpty()) return false
        // Any certificate in the chain counts, whether leaf, intermediate or root.
        return verifiedChain.any { spkiPin(it) in expectedPins }
    }

    /**
     * Compute SPKI pin hash for a certificate: "sha256/" + base64(SHA-256(SubjectPublicKeyInfo)).
     */
    internal fun spkiPin(cert: X509Certificate): String {
        // publicKey.encoded is the DER SubjectPublicKeyInfo. NO_WRAP keeps the base64 on one line
        // so it compares equal to configured pin strings.
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded)
        return "sha256/" + Base64.encodeToString(digest, Base64.NO_WRAP)
    }

    /**
     * Replaces the pinned hosts and rebuilds the clients; empty updates are ignored.
     */
    fun updatePins(pins: Map<String, List<String>>) {
        // Pins cannot be cleared through this call; an empty map leaves the previous pins in
        // force.
        if (pins.isEmpty()) {
            Log.w("[zhuque][ssl]", "Ignoring empty pin update")
            return
        }
        // Assigned before rebuildClients so the rebuilt client reads the new map.
        pinnedHosts = pins
        rebuildClients()
        Log.d("[zhuque][ssl]", "SSL pins updated for ${pins.size} host(s)")
    }
}
