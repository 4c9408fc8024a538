/*
 * Serves as the base for per-ad-type gateways. load and show encode the session with the supplied
 * lambdas and hand it to the subclass's loadRemote or showRemote. Each call gets a callback that
 * pushes decoded events into two stores keyed by requestId, and callers read those stores through
 * adEvent and adSourceStatusEvent. Every Binder call runs on Dispatchers.IO inside
 * withRemoteService.
 */
package com.yy.myuko.feature.honeyad.sdk.gateway

import android.os.DeadObjectException

import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdRequestSession
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdSourceEvent
import com.yy.myuko.feature.honeyad.sdk.model.HoneyAdType
import com.yy.myuko.feature.honeyad.sdk.model.HoneyBaseAdRequest
import com.yy.myuko.feature.honeyad.sdk.transport.HoneyAdProtocolCodec
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteCallback
import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Android 远程服务适配器，把请求编码后通过 Binder 调用远程服务，并分发回调事件。
 *
 * Binder 已死亡时重新连接并只重试一次。
 */
abstract class AndroidHoneyCommonAdGateway<Req : HoneyBaseAdRequest, Event>(
    private val appId: String,
    private val remoteServiceLocator: HoneyAdRemoteServiceLocator,
    private val codec: HoneyAdProtocolCodec,
    private val adType: HoneyAdType,
    private val encodeSession: (HoneyAdRequestSession<out Req>) -> String,
    private val decodeAdEvent: (String) -> Event,
    private val withOptions: (HoneyAdRequestSession<out Req>, Map<String, String>?) -> HoneyAdRequestSession<out Req>
) : HoneyCommonAdGateway<Req> {

    /**
     * Callbacks write into these stores and flows read from them. Entries live until destroy
     * removes them.
     */
    private val adEvents = AndroidHoneyAdCallbackStore<Event>()
    private val sourceEvents = AndroidHoneyAdCallbackStore<HoneyAdSourceEvent>()

    override suspend fun load(session: HoneyAdRequestSession<out Req>) {
        withRemoteService { service ->
            loadRemote(
                service = service,
                encodedSession = encodeSession(session),
                callback = createRemoteCallback(session.requestId)
            )
        }
    }

    override suspend fun show(
        session: HoneyAdRequestSession<out Req>,
        options: Map<String, String>?
    ) {
        // When options are given, they are merged into the encoded session and also sent encoded
        // on their own. The callback stays keyed by the original session's requestId.
        val actualSession = options?.let { withOptions(session, it) } ?: session
        withRemoteService { service ->
            showRemote(
                service = service,
                encodedSession = encodeSession(actualSession),
                encodedOptions = options?.let(codec::encodeOptions),
                callback = createRemoteCallback(session.requestId)
            )
        }
    }

    override suspend fun destroy(session: HoneyAdRequestSession<out Req>) {
        // The finally block clears both stores even when the remote destroy throws, including
        // after a failed retry.
        try {
            withRemoteService { service ->
                service.destroy(
                    adType = adType.name,
                    requestId = session.requestId
                )
            }
        } finally {
            adEvents.remove(session.requestId)
            sourceEvents.remove(session.requestId)
        }
    }

    /**
     * This is not part of HoneyCommonAdGateway, because Event is specific to each subclass.
     */
    fun adEvent(session: HoneyAdRequestSession<out Req>): Flow<Event> =
        adEvents.flow(session.requestId)

    override fun adSourceStatusEvent(session: HoneyAdRequestSession<out Req>): Flow<HoneyAdSourceEvent> =
        sourceEvents.flow(session.requestId)

    abstract fun loadRemote(
        service: IHoneyAdRemoteService,
        encodedSession: String,
        callback: IHoneyAdRemoteCallback
    )

    abstract fun showRemote(
        service: IHoneyAdRemoteService,
        encodedSession: String,
        encodedOptions: String?,
        callback: IHoneyAdRemoteCallback
    )

    /**
     * This gets a service and runs block. On DeadObjectException it invalidates that instance,
     * logs, fetches a service again and runs block once more. A second failure, or any other
     * exception, propagates to the caller. Work inside block, such as encoding and creating the
     * callback, is repeated on the retry.
     */
    private suspend fun <Result> withRemoteService(
        block: (IHoneyAdRemoteService) -> Result
    ): Result = withContext(Dispatchers.IO) {
        val service = remoteServiceLocator.getRemoteService()
        try {
            block(service)
        } catch (exception: DeadObjectException) {
            // The dead instance is handed to the locator before getRemoteService is called again.
            remoteServiceLocator.invalidate(service)
            honeyAdRemoteLogger.w(exception) { "HoneyAd 宿主 Binder 已死亡，重新连接后重试一次" }
            val retryService = remoteServiceLocator.getRemoteService()
            block(retryService)
        }
    }

    /**
     * Each load or show call creates a fresh callback, but all of them share this gateway's two
     * stores.
     */
    private fun createRemoteCallback(requestId: String): IHoneyAdRemoteCallback =
        AndroidHoneyAdRemoteCallback(
            requestId = requestId,
            adEvents = adEvents,
            sourceEvents = sourceEvents,
            decodeAdEvent = decodeAdEvent,
            codec = codec
        )
}
