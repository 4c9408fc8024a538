// Stand-in for a TV on the LAN (a DLNA/UPnP MediaRenderer), which no run can reach: it answers SSDP M-SEARCH on loopback,
// serves its device description and AVTransport control, and keeps the URI, the play state and a position on its clock.
package dlna

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.header
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/** Starts the TV, answering the search on 127.0.0.1:`-Dtv.ssdpPort` (1901 by default), and blocks. */
fun main() {
    val tv = DlnaTvServer(System.getProperty("tv.name") ?: DlnaTvServer.DEFAULT_NAME)
    val port = tv.start(System.getProperty("tv.ssdpPort")?.toIntOrNull() ?: 1901)
    println("tv: answering SSDP on 127.0.0.1:$port, description at ${tv.descriptionUrl}")
    Thread.currentThread().join()
}

/**
 * One renderer: SSDP on a loopback UDP port, HTTP (description, AVTransport control) on a free loopback port. The
 * position runs on the wall clock while PLAYING and stops at the media's length when the URI names a WAV it can read.
 */
class DlnaTvServer(val friendlyName: String = DEFAULT_NAME) {
    private val udn = "uuid:" + UUID.nameUUIDFromBytes(friendlyName.toByteArray())
    private val lock = Any()
    private var ssdp: DatagramSocket? = null
    private var http: EmbeddedServer<*, *>? = null

    /** The device description's address; set by [start]. */
    @Volatile var descriptionUrl: String = ""
        private set

    /** The URI last set with SetAVTransportURI. */
    @Volatile var uri: String = ""
        private set
    private var state = "NO_MEDIA_PRESENT"
    private var positionMs = 0L
    private var playingSinceMs = 0L
    private var durationMs: Long? = null

    /** The transport state, as GetTransportInfo answers it. */
    val transportState: String get() = synchronized(lock) { settle(); state }

    /** The position on the TV's clock, in ms. */
    val position: Long get() = synchronized(lock) { settle(); currentPositionMs() }

    /** Starts both servers; answers the search on 127.0.0.1:[ssdpPort] (0: a free port) and returns that port. */
    fun start(ssdpPort: Int = 0): Int {
        val server = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing {
                get("/description.xml") { call.respondText(description(), ContentType.Text.Xml) }
                post("/AVTransport/control") {
                    val action = call.request.header("SOAPACTION").orEmpty().trim('"').substringAfter('#')
                    val (status, body) = control(action, call.receiveText())
                    call.respondText(body, ContentType.Text.Xml.withParameter("charset", "utf-8"), HttpStatusCode.fromValue(status))
                }
            }
        }
        server.start(wait = false)
        http = server
        val httpPort = runBlocking { server.engine.resolvedConnectors().first().port }
        descriptionUrl = "http://127.0.0.1:$httpPort/description.xml"
        val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), ssdpPort))
        ssdp = socket
        thread(isDaemon = true, name = "tv-ssdp") { answerSearches(socket) }
        return socket.localPort
    }

    fun stop() {
        ssdp?.close()
        http?.stop(0, 0)
    }

    /** Answers each M-SEARCH whose ST this renderer has with a unicast 200 OK to its sender. */
    private fun answerSearches(socket: DatagramSocket) {
        val buffer = ByteArray(8192)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { socket.receive(packet) }.onFailure { return }
            val message = String(packet.data, 0, packet.length, Charsets.UTF_8)
            if (!message.startsWith("M-SEARCH", ignoreCase = true)) continue
            val st = message.lineSequence().firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substringAfter(':')?.trim() ?: continue
            if (st !in SEARCH_TARGETS && st != udn) continue
            val usn = if (st == udn) udn else "$udn::$st"
            val reply = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $descriptionUrl\r\n" +
                "SERVER: Linux/5 UPnP/1.0 DlnaTv/1.0\r\nST: $st\r\nUSN: $usn\r\n\r\n"
            val bytes = reply.toByteArray(Charsets.UTF_8)
            runCatching { socket.send(DatagramPacket(bytes, bytes.size, packet.socketAddress)) }
        }
    }

    private fun description(): String = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0">
  <specVersion><major>1</major><minor>0</minor></specVersion>
  <device>
    <deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>
    <friendlyName>${friendlyName.xmlEscaped()}</friendlyName>
    <manufacturer>Stand-in</manufacturer>
    <modelName>DLNA TV</modelName>
    <UDN>$udn</UDN>
    <serviceList>
      <service>
        <serviceType>$AV_TRANSPORT</serviceType>
        <serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
        <controlURL>/AVTransport/control</controlURL>
        <eventSubURL>/AVTransport/event</eventSubURL>
      </service>
    </serviceList>
  </device>
</root>"""

    /** One AVTransport action: the HTTP status and the SOAP body. */
    private fun control(action: String, body: String): Pair<Int, String> = synchronized(lock) {
        settle()
        println("tv: $action ${arg(body, "CurrentURI").orEmpty()}".trimEnd())
        when (action) {
            "SetAVTransportURI" -> {
                val newUri = arg(body, "CurrentURI") ?: return fault(402, "Invalid Args")
                uri = newUri
                state = "STOPPED"
                positionMs = 0L
                durationMs = null
                // The TV reads the media's length from its header, away from the control call.
                thread(isDaemon = true, name = "tv-probe") {
                    val length = wavLengthMs(newUri)
                    synchronized(lock) { if (uri == newUri) durationMs = length }
                }
                ok(action, "")
            }
            "Play" -> {
                if (uri.isEmpty()) return fault(701, "Transition not available")
                if (state != "PLAYING") {
                    state = "PLAYING"
                    playingSinceMs = System.currentTimeMillis()
                }
                ok(action, "")
            }
            "Pause" -> {
                if (state != "PLAYING") return fault(701, "Transition not available")
                positionMs = currentPositionMs()
                state = "PAUSED_PLAYBACK"
                ok(action, "")
            }
            "Stop" -> {
                if (uri.isNotEmpty()) state = "STOPPED"
                positionMs = 0L
                ok(action, "")
            }
            "Seek" -> {
                val target = arg(body, "Target")?.let(::parseTime) ?: return fault(711, "Illegal seek target")
                positionMs = durationMs?.let { target.coerceAtMost(it) } ?: target
                playingSinceMs = System.currentTimeMillis()
                ok(action, "")
            }
            "GetPositionInfo" -> {
                val duration = durationMs?.let(::formatTime) ?: "NOT_IMPLEMENTED"
                val position = formatTime(currentPositionMs())
                ok(
                    action,
                    "<Track>${if (uri.isEmpty()) 0 else 1}</Track><TrackDuration>$duration</TrackDuration><TrackMetaData></TrackMetaData>" +
                        "<TrackURI>${uri.xmlEscaped()}</TrackURI><RelTime>$position</RelTime><AbsTime>$position</AbsTime>" +
                        "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>",
                )
            }
            "GetTransportInfo" -> ok(
                action,
                "<CurrentTransportState>$state</CurrentTransportState><CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>",
            )
            else -> fault(401, "Invalid Action")
        }
    }

    /** While PLAYING the position runs on; at the media's end the TV stops, as a renderer does. */
    private fun settle() {
        val duration = durationMs ?: return
        if (state == "PLAYING" && currentPositionMs() >= duration) {
            state = "STOPPED"
            positionMs = 0L
        }
    }

    private fun currentPositionMs(): Long {
        val running = if (state == "PLAYING") System.currentTimeMillis() - playingSinceMs else 0L
        val position = positionMs + running
        return durationMs?.let { position.coerceAtMost(it) } ?: position
    }

    private fun ok(action: String, content: String): Pair<Int, String> = 200 to envelope(
        "<u:${action}Response xmlns:u=\"$AV_TRANSPORT\">$content</u:${action}Response>",
    )

    private fun fault(code: Int, description: String): Pair<Int, String> = 500 to envelope(
        "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
            "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
            "<errorDescription>$description</errorDescription></UPnPError></detail></s:Fault>",
    )

    private fun envelope(content: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
        "<s:Body>$content</s:Body></s:Envelope>"

    companion object {
        const val DEFAULT_NAME = "客厅电视"
        private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
        private val SEARCH_TARGETS = setOf(
            "ssdp:all", "upnp:rootdevice", "urn:schemas-upnp-org:device:MediaRenderer:1", AV_TRANSPORT,
        )
    }
}

/** The text of the first [tag] element of a SOAP body, its entities decoded. */
private fun arg(body: String, tag: String): String? =
    Regex("<(?:\\w+:)?$tag\\b[^>]*>([\\s\\S]*?)</(?:\\w+:)?$tag>").find(body)?.groupValues?.get(1)?.trim()
        ?.replace("&lt;", "<")?.replace("&gt;", ">")?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")

private fun String.xmlEscaped() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** H:MM:SS[.fraction] to ms. */
private fun parseTime(value: String): Long? {
    val parts = value.substringBefore('.').split(':').map { it.toLongOrNull() ?: return null }
    if (parts.size != 3) return null
    return (parts[0] * 3600 + parts[1] * 60 + parts[2]) * 1000
}

private fun formatTime(ms: Long): String {
    val s = ms / 1000
    return "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
}

/** The length of a RIFF WAVE at [uri] from its header (a ranged GET); null when it can't be read as one. */
private fun wavLengthMs(uri: String): Long? = runCatching {
    val connection = URI(uri).toURL().openConnection() as HttpURLConnection
    connection.connectTimeout = 3000
    connection.readTimeout = 3000
    connection.setRequestProperty("Range", "bytes=0-4095")
    val head = connection.inputStream.use { it.readNBytes(4096) }
    val buffer = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
    if (String(head, 0, 4, Charsets.US_ASCII) != "RIFF" || String(head, 8, 4, Charsets.US_ASCII) != "WAVE") return@runCatching null
    var offset = 12
    var byteRate = 0L
    while (offset + 8 <= head.size) {
        val id = String(head, offset, 4, Charsets.US_ASCII)
        val size = buffer.getInt(offset + 4).toLong() and 0xffffffffL
        if (id == "fmt ") byteRate = buffer.getInt(offset + 16).toLong() and 0xffffffffL
        if (id == "data") return@runCatching if (byteRate > 0) size * 1000 / byteRate else null
        offset += 8 + size.toInt() + (size.toInt() and 1)
    }
    null
}.getOrNull()
