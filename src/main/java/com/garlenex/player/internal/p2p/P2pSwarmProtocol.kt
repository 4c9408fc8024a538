/*
 * Defines what the P2P swarm exchanges with its tracker and peers: the shapes of tracker config
 * and channel init replies, the slice request packet, and a coroutine bridge that runs an OkHttp
 * Call and suspends until it answers.
 */
package com.garlenex.player.internal.p2p

import java.io.IOException
import java.nio.ByteBuffer
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Interceptor
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** tracker 配置请求体。 */
internal data class ConfigRequest(val appId: String)

/** tracker 配置：[enable] 为 false 时不加入 swarm。 */
internal data class ConfigResponse(
    val enable: Boolean = false,
    val signalServer: String? = null,
)

/** 房间 channel 初始化结果，[code] 为 20000 时成功。 */
internal data class ChannelInitResponse(
    val code: Int = 0,
    val data: Map<String, Any?>? = null,
)

/** 与信令服务器的连接（按 [signalServerUrl]）。 */
internal class P2pSignalingClient(val signalServerUrl: String)

/** 节点间数据包。 */
internal object P2pProtocol {
    /**
     * Slice 258 becomes the five bytes 01 00 00 01 02.
     */
    const val TYPE_REQUEST_SLICE: Byte = 1

    /** 请求切片：1 字节类型 + 4 字节大端切片序号。 */
    fun buildRequestSlicePacket(sliceIndex: Int): ByteArray =
        ByteBuffer.allocate(5).put(TYPE_REQUEST_SLICE).putInt(sliceIndex).array()
}

/** tracker 请求的拦截器。 */
internal class P2pSwarmInterceptor : Interceptor {
    /**
     * Passes each tracker request on unchanged.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}

/** 异步执行请求，协程取消时取消请求。 */
internal suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    // enqueue runs the call on OkHttp's dispatcher, and one of the two callbacks resumes the
    // coroutine; the Response is handed over open, for the caller to close.
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) = cont.resume(response)
        override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)
    })
}
