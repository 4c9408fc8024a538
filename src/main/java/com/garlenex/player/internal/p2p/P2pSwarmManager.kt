/*
 * Manages one peer-to-peer swarm per video. joinSwarm records the video as the current room and
 * resets the local segment cache, then on an IO coroutine posts a config request to the tracker;
 * when enabled, it stores the signal server URL and calls the room's channel init endpoint.
 * Segments downloaded from the CDN go into the local cache, and tryFetchFromPeers answers from
 * that cache first, otherwise asks peers advertising the slice and waits on a shared flow for
 * their reply. leaveSwarm cancels the heartbeat and clears room, node and cache state, while the
 * companion holds the tracker base URL and a single lazy instance.
 */
package com.garlenex.player.internal.p2p

import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class P2pSwarmManager private constructor() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope, so later joinSwarm
     * calls can still start work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    
    /**
     * Every request from this manager passes through P2pSwarmInterceptor, and only the connect
     * timeout is changed here.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .addInterceptor(P2pSwarmInterceptor())
        .build()
    
    private val gson = Gson()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    private var currentRoomId: String? = null
    private var signalingClient: P2pSignalingClient? = null
    private var heartbeatJob: Job? = null
    private var localNodeId: String? = null

    // 初始化探测房间 channel
    private suspend fun initChannelNode(roomId: String) {
        // Any exception, including a JSON parse failure, is logged and swallowed, so callers never
        // see a channel init failure.
        try {
            val url = "$BASE_URL/v2/channel/$roomId/init"
            val request = Request.Builder()
                .url(url)
                .get()
                .build()
            
            val response = client.newCall(request).await()
            @Suppress("BlockingMethodInSuspendFunction")
            response.use { resp ->
                val bodyStr = resp.body?.string()
                val channelInit = gson.fromJson(bodyStr, ChannelInitResponse::class.java)
                // Only response code 20000 counts as success; the data value is read but neither
                // returned nor stored.
                if (channelInit?.code == 20000) {
                    channelInit.data
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Channel Init Failed", e)
        }
    }

    // 在播放视频时进入 Swarm：先获取远端配置，再初始化房间 channel
    fun joinSwarm(videoId: String, appId: String = "YOUR_APP_ID", totalSegments: Int = 0) {
        // Joining the same video twice is a no-op. Switching to a different video replaces the
        // room id, segment total and cache without going through leaveSwarm.
        if (currentRoomId == videoId) return
        currentRoomId = videoId
        this.totalSegments = totalSegments
        // The cache is cleared before the network work starts, so slices cached for the previous
        // video are not returned for the new one.
        localSegmentCache.clear()

        scope.launch {
            try {
                val configUrl = "$BASE_URL/v1/config"
                val configPayload = ConfigRequest(appId = appId)
                val configBody = gson.toJson(configPayload).toRequestBody(jsonMediaType)
                val configReq = Request.Builder().url(configUrl).post(configBody).build()
                
                val configResp = client.newCall(configReq).await()
                configResp.use { resp ->
                    val configRaw = gson.fromJson(resp.body?.string(), ConfigResponse::class.java)
                    // A missing body or an enable flag that is false or null skips channel init
                    // and leaves signalServerUrl at its earlier value.
                    if (configRaw?.enable == true) {
                        signalServerUrl = configRaw.signalServer
                        Log.i(TAG, "P2P Configuration Achieved. SignalServer: $signalServerUrl")
                        
                        // This runs inside use, so the config response stays open until channel
                        // init finishes.
                        initChannelNode(videoId)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize P2P config", e)
            }
        }
    }

    // 强退群体资源
    fun leaveSwarm() {
        heartbeatJob?.cancel()
        signalingClient = null
        currentRoomId = null
        localNodeId = null
        localSegmentCache.clear()
        Log.i(TAG, "Shutdown P2P Swarm Engine.")
    }

    // 存储从 CDN 下载到本地的数据供 P2P 向他人供播
    fun onSegmentDownloadedFromCdn(sliceIndex: Int, data: ByteArray) {
        // A second download of the same index overwrites the earlier bytes.
        localSegmentCache[sliceIndex] = data
    }

    // 先查本地缓存，再向持有该切片的节点请求，超时返回 null
    suspend fun tryFetchFromPeers(sliceIndex: Int): ByteArray? {
        val localHit = localSegmentCache[sliceIndex]
        if (localHit != null) return localHit

        // For example, with peer A holding {3, 4} and peer B holding {4}, slice 4 goes to both
        // peers, while slice 5 returns null at once.
        val matchingPeers = activePeers.values.filter { it.availableSlices.contains(sliceIndex) }
        if (matchingPeers.isEmpty()) return null

        Log.i(TAG, "Requesting Slice $sliceIndex from ${matchingPeers.size} peers...")
        val reqPacket = P2pProtocol.buildRequestSlicePacket(sliceIndex)

        // The flow has no replay, so the requests go out only once this wait has subscribed. The
        // first matching index wins, and null comes back after 2000 ms with no answer.
        return withTimeoutOrNull(2000) {
            sliceFlow.onSubscription { matchingPeers.forEach { it.sendAction(reqPacket) } }
                .first { it.first == sliceIndex }.second
        }
    }

    private val activePeers = ConcurrentHashMap<String, P2pPeer>()
    private val localSegmentCache = ConcurrentHashMap<Int, ByteArray>()
    /**
     * With no replay, only waiters already subscribed get a reply. The 64-slot buffer lets replies
     * queue for slow collectors before emitters suspend.
     */
    private val sliceFlow = MutableSharedFlow<Pair<Int, ByteArray>>(replay = 0, extraBufferCapacity = 64)

    private var trackerReportInterval: Int = 30

    var signalServerUrl: String? = null
    private var totalSegments: Int = 0

    /**
     * Data class equality also compares sendAction, which is a lambda and so matches only by
     * reference.
     */
    data class P2pPeer(
        val nodeId: String,
        val availableSlices: Set<Int>,
        val sendAction: (ByteArray) -> Unit
    )

    companion object {
        private const val TAG = "ZqP2pSwarm"

        /**
         * Volatile makes a value set by configure visible to requests built on IO threads.
         */
        @Volatile
        private var trackerBaseUrl: String = ""

        /**
         * Blank input keeps the previous URL. Trailing slashes are trimmed, so a value ending in
         * "//" yields BASE_URL + "/v1/config" with a single slash.
         */
        fun configure(resolvedTrackerUrl: String) {
            if (resolvedTrackerUrl.isNotBlank()) {
                trackerBaseUrl = resolvedTrackerUrl.trimEnd('/')
            }
        }

        internal val BASE_URL: String
            get() = trackerBaseUrl

        /**
         * The lazy delegate is synchronized by default, so the manager is created once, on first
         * access, even when several threads race for it.
         */
        val instance: P2pSwarmManager by lazy { P2pSwarmManager() }
    }
}
