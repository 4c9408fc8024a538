/*
 * Finds media renderers on the local network and drives their playback. startDiscovery holds a
 * Wi-Fi multicast lock and sends one SSDP M-SEARCH, then listens for about five seconds. It keeps
 * each reply that parseResponse accepts and hands the list to a callback. cast fetches the device
 * description to find the AVTransport control URL, then sends SetAVTransportURI and Play as SOAP
 * POSTs. Pause, resume, stop and seek reuse that URL through currentDevice. Every socket and HTTP
 * call runs on one executor thread, so a cast requested during discovery waits until the listening
 * loop ends.
 */
package com.garlenex.player.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log
import java.io.OutputStreamWriter
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.URL
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.text.RegexOption

/**
 * DLNA 投屏控制器。
 *
 * 通过 SSDP 发现局域网内的 DLNA 设备，通过 SOAP 控制播放。
 * 完整实现：UDP 多播 M-SEARCH 设备发现 + 从 UPnP 描述 XML 解析 AVTransport 控制 URL + SOAP 播放控制。
 */
class DlnaCaster(private val context: Context) {

    /**
     * Set by cast and cleared by stop; pause, resume and seekTo do nothing while it is null.
     */
    private var currentDevice: DlnaDevice? = null
    /**
     * Written on the executor thread but cleared on the caller's thread, so it is a copy-on-write
     * list.
     */
    private val devices = CopyOnWriteArrayList<DlnaDevice>()
    /**
     * A single thread runs separately submitted commands one at a time, in the order they were
     * submitted.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * stopDiscovery sets this to false, which ends the receive loop at its next check.
     */
    private var discovering = false

    /** 开始扫描 DLNA 设备（SSDP 多播 M-SEARCH） — 在后台线程执行 socket 操作 */
    fun startDiscovery(callback: (List<DlnaDevice>) -> Unit) {
        discovering = true
        devices.clear()

        // 获取多播锁（部分设备多播包可能被系统拦截）
        var mLock: WifiManager.MulticastLock? = null
        try {
            // Drops a lock left by an earlier discovery before a new one is made.
            multicastLock?.release()
            val wifiMgr = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            mLock = wifiMgr.createMulticastLock("garlenex_dlna")
            // With reference counting off, one release undoes any number of acquires.
            mLock.setReferenceCounted(false)
            mLock.acquire()
        } catch (e: SecurityException) {
            Log.w("DlnaCaster", "Multicast lock failed (missing permission): ${e.message}")
        }
        multicastLock = mLock

        // Socket 操作在后台线程执行，不阻塞主线程
        executor.submit {
            var socket: MulticastSocket? = null
            try {
                // Binds port 1900 so replies can be read on the same socket that sends the search.
                socket = MulticastSocket(1900)
                socket.joinGroup(InetAddress.getByName("239.255.255.250"))
                // A receive that waits five seconds with no packet throws, and the catch below
                // then ends the loop.
                socket.soTimeout = 5000

                val packet = DatagramPacket(
                    M_SEARCH.toByteArray(),
                    M_SEARCH.toByteArray().size,
                    InetAddress.getByName("239.255.255.250"),
                    1900,
                )
                socket.send(packet)

                // 收集设备响应（5 秒超时）
                val timeout = System.currentTimeMillis() + 5000
                // The buffer is reused for each packet, and a reply longer than 4096 bytes is cut
                // off.
                val buf = ByteArray(4096)
                while (discovering && System.currentTimeMillis() < timeout) {
                    try {
                        val resp = DatagramPacket(buf, buf.size)
                        socket.receive(resp)
                        val response = String(resp.data, 0, resp.length)
                        parseResponse(response)?.let { device ->
                            if (devices.none { it.id == device.id }) {
                                devices.add(device)
                            }
                        }
                    } catch (e: Exception) {
                        Log.w("DlnaCaster", "SSDP receive failed: ${e.message}")
                        // Any receive error, including the timeout, stops collecting but keeps the
                        // devices found so far.
                        break
                    }
                }
            } catch (e: Exception) {
                Log.w("DlnaCaster", "SSDP discovery failed: ${e.message}")
            } finally {
                try { socket?.close() } catch (e: Exception) {
                    Log.w("DlnaCaster", "Socket close failed: ${e.message}")
                }
                mLock?.release()
            }
            // Runs on the executor thread after cleanup, even when discovery failed, so the list
            // may be empty.
            callback(devices.toList())
        }
    }

    fun stopDiscovery() {
        discovering = false
        multicastLock?.release()
        multicastLock = null
    }

    private var multicastLock: WifiManager.MulticastLock? = null

    /** 向指定 DLNA 设备投屏 URL */
    fun cast(device: DlnaDevice, url: String, title: String = "") {
        currentDevice = device
        executor.submit {
            // parseResponse never fills controlUrl, so the first cast to a discovered device
            // always fetches it.
            val controlUrl = if (device.controlUrl.isNotEmpty()) {
                device.controlUrl
            } else {
                // If the URL cannot be found, no SOAP request is sent and currentDevice keeps the
                // empty control URL.
                fetchControlUrl(device.location) ?: return@submit
            }
            // 更新 currentDevice 以含有控制 URL
            currentDevice = device.copy(controlUrl = controlUrl)

            // URL 放入 XML 前需转义特殊字符
            val safeUrl = url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            // InstanceID 0 is the single transport instance, and the metadata is sent empty.
            val setUriXml = """
                <InstanceID>0</InstanceID>
                <CurrentURI>$safeUrl</CurrentURI>
                <CurrentURIMetaData></CurrentURIMetaData>
            """.trimIndent()
            soapAction(controlUrl, "SetAVTransportURI", setUriXml)

            // Speed 1 requests normal-rate playback.
            val playXml = "<InstanceID>0</InstanceID>\n<Speed>1</Speed>"
            soapAction(controlUrl, "Play", playXml)
        }
    }

    fun pause() {
        currentDevice?.let { device ->
            val url = device.controlUrl
            executor.submit { soapAction(url, "Pause", "<InstanceID>0</InstanceID>") }
        }
    }

    fun resume() {
        currentDevice?.let { device ->
            val url = device.controlUrl
            executor.submit { soapAction(url, "Play", "<InstanceID>0</InstanceID><Speed>1</Speed>") }
        }
    }

    fun stop() {
        currentDevice?.let { device ->
            val url = device.controlUrl
            executor.submit { soapAction(url, "Stop", "<InstanceID>0</InstanceID>") }
            currentDevice = null
        }
    }

    fun seekTo(positionMs: Long) {
        currentDevice?.let { device ->
            val url = device.controlUrl
            // Milliseconds are truncated. For example, 3723500 ms gives h=1, m=123500/60000=2 and
            // s=3500/1000=3, which formats as 01:02:03.
            val h = (positionMs / 3600000)
            val m = ((positionMs % 3600000) / 60000)
            val s = ((positionMs % 60000) / 1000)
            // Locale.US keeps the digits ASCII whatever the device locale is.
            val target = String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
            executor.submit {
                val xml = """
                    <InstanceID>0</InstanceID>
                    <Unit>REL_TIME</Unit>
                    <Target>$target</Target>
                """.trimIndent()
                soapAction(url, "Seek", xml)
            }
        }
    }

    fun release() {
        stopDiscovery()
        stop()
        // shutdown still runs tasks already queued, so the Stop request from stop() is sent first.
        executor.shutdown()
    }

    // ── 内部 ──

    internal fun fetchControlUrl(location: String): String? {
        // Only hosts that resolve to site-local, loopback or link-local addresses are fetched.
        if (!isPrivateNetwork(location)) {
            Log.w("DlnaCaster", "Blocked non-private DLNA location: $location")
            return null
        }
        return try {
            val conn = URL(location).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            val xml = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            // 从 UPnP 描述 XML 中提取 AVTransport controlURL
            val re = Regex("<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>.*?<controlURL>(.+?)</controlURL>", RegexOption.DOT_MATCHES_ALL)
            // With DOT_MATCHES_ALL and a lazy match, this takes the first controlURL after the
            // AVTransport serviceType, even across lines.
            val relativeUrl = re.find(xml)?.groupValues?.get(1) ?: return null
            if (relativeUrl.startsWith("http")) relativeUrl
            else {
                // 相对路径需要合并基础 URL
                val base = URL(location)
                URL(base, relativeUrl).toString()
            }
        } catch (e: Exception) {
            Log.w("DlnaCaster", "fetchControlUrl failed: ${e.message}")
            null
        }
    }

    private fun soapAction(controlUrl: String, action: String, body: String) {
        if (!isPrivateNetwork(controlUrl)) {
            Log.w("DlnaCaster", "Blocked non-private DLNA control URL: $controlUrl")
            return
        }
        try {
            val conn = URL(controlUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 15000
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8")
            // The header value is quoted and names the service type and action, joined by '#'.
            conn.setRequestProperty("SOAPAction", "\"urn:schemas-upnp-org:service:AVTransport:1#$action\"")
            conn.doOutput = true

            val soapBody = buildSoapBody(action, body)
            OutputStreamWriter(conn.outputStream).use { it.write(soapBody) }
            // Reading the status code makes the request go out and waits for the reply, and the
            // code itself is ignored.
            conn.responseCode
            conn.disconnect()
        } catch (e: Exception) {
            Log.w("DlnaCaster", "SOAP action '$action' failed: ${e.message}")
        }
    }

    /**
     * The action names the wrapping element. For example, Pause gives u:Pause around the given
     * argument XML.
     */
    internal fun buildSoapBody(action: String, body: String): String =
        "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
            "<s:Body>\n" +
            "<u:$action xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">\n" +
            "$body\n" +
            "</u:$action>\n" +
            "</s:Body>\n" +
            "</s:Envelope>"

    /** 校验 URL 是否指向私有网络地址，防止对公网执行 SOAP 请求 */
    private fun isPrivateNetwork(url: String): Boolean {
        return try {
            val addr = InetAddress.getByName(URL(url).host)
            // Site-local covers 10/8, 172.16/12 and 192.168/16. A host that fails to parse or
            // resolve counts as not private.
            addr.isSiteLocalAddress || addr.isLoopbackAddress || addr.isLinkLocalAddress
        } catch (_: Exception) {
            false
        }
    }

    internal fun parseResponse(response: String): DlnaDevice? {
        // 解析 SSDP 响应头，提取 LOCATION 和 USN
        val type = Regex("^(?:ST|NT):\\s*(.+)$", setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE))
            .find(response)?.groupValues?.get(1) ?: return null
        // Only replies whose ST or NT mentions AVTransport are treated as renderers.
        if (!type.contains("AVTransport", ignoreCase = true)) return null
        val location = Regex("LOCATION:\\s*(.+)", RegexOption.IGNORE_CASE)
            .find(response)?.groupValues?.get(1)?.trim() ?: return null
        val usn = Regex("USN:\\s*(.+)", RegexOption.IGNORE_CASE)
            .find(response)?.groupValues?.get(1)?.trim() ?: return null
        // The id is the USN before "::". For example, uuid:abc::urn:... gives uuid:abc. Every
        // device gets the same fixed name.
        return DlnaDevice("DLNA Device", usn.substringBefore("::"), location)
    }

    companion object {
        /**
         * trimIndent leaves a trailing newline, and after conversion to CRLF plus the extra CRLF
         * the request ends in the blank line that closes the headers. MX 3 lets devices wait up to
         * three seconds before replying.
         */
        private val M_SEARCH = """
            M-SEARCH * HTTP/1.1
            HOST: 239.255.255.250:1900
            MAN: "ssdp:discover"
            MX: 3
            ST: urn:schemas-upnp-org:service:AVTransport:1

        """.trimIndent().replace("\n", "\r\n") + "\r\n"
    }
}
