/*
 * Carries the load, show and destroy calls for each ad form from this process to the host's
 * service. Each load or show call sends the session JSON, for shows an optional activity id, and
 * the callback binder the host reports events through; destroy sends only the ad type and the
 * request id. Proxy calls are synchronous: the caller waits for the host's reply, and any
 * exception written into it is rethrown. The argument order each Proxy method writes must match
 * what Stub.onTransact reads for that code.
 */
package com.yy.myuko.feature.honeyad.sdk.transport

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

/**
 * Binder interface of the Honey host's ad service, shaped as Android's aidl tool shapes one:
 * [Stub] is the host side, [Stub.asInterface] gives a proxy that writes each call into a parcel.
 * Sessions and options travel as the JSON of [HoneyAdProtocolCodec]; events come back through
 * [IHoneyAdRemoteCallback].
 */
interface IHoneyAdRemoteService : IInterface {
    @Throws(RemoteException::class)
    fun loadReward(sessionJson: String, callback: IHoneyAdRemoteCallback)

    @Throws(RemoteException::class)
    fun showReward(sessionJson: String, activityId: String?, callback: IHoneyAdRemoteCallback)

    @Throws(RemoteException::class)
    fun loadInterstitial(sessionJson: String, callback: IHoneyAdRemoteCallback)

    @Throws(RemoteException::class)
    fun showInterstitial(sessionJson: String, activityId: String?, callback: IHoneyAdRemoteCallback)

    @Throws(RemoteException::class)
    fun loadSplash(sessionJson: String, callback: IHoneyAdRemoteCallback)

    @Throws(RemoteException::class)
    fun showSplash(sessionJson: String, activityId: String?, callback: IHoneyAdRemoteCallback)

    @Throws(RemoteException::class)
    fun destroy(adType: String, requestId: String)

    abstract class Stub : Binder(), IHoneyAdRemoteService {
        init {
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(DESCRIPTOR)
                return true
            }
            // Relies on the seven codes being consecutive from loadReward to destroy: any code
            // outside that range, such as FIRST_CALL_TRANSACTION + 7, goes to Binder's own
            // handling.
            if (code < TRANSACTION_loadReward || code > TRANSACTION_destroy) {
                return super.onTransact(code, data, reply, flags)
            }
            // Checks the interface token before any argument is read, so a parcel written for
            // another descriptor is refused.
            data.enforceInterface(DESCRIPTOR)
            when (code) {
                // The first read is the ad type and the second the request id, the order destroy's
                // Proxy writes them.
                TRANSACTION_destroy -> destroy(data.readString().orEmpty(), data.readString().orEmpty())
                else -> {
                    val sessionJson = data.readString().orEmpty()
                    val isShow = code == TRANSACTION_showReward || code == TRANSACTION_showInterstitial ||
                        code == TRANSACTION_showSplash
                    // Only show parcels carry an activity id between the session and the callback,
                    // so reading one for a load call would shift the callback read.
                    val activityId = if (isShow) data.readString() else null
                    val callback = IHoneyAdRemoteCallback.Stub.asInterface(data.readStrongBinder())
                        ?: throw RemoteException("HoneyAd callback missing")
                    when (code) {
                        TRANSACTION_loadReward -> loadReward(sessionJson, callback)
                        TRANSACTION_showReward -> showReward(sessionJson, activityId, callback)
                        TRANSACTION_loadInterstitial -> loadInterstitial(sessionJson, callback)
                        TRANSACTION_showInterstitial -> showInterstitial(sessionJson, activityId, callback)
                        TRANSACTION_loadSplash -> loadSplash(sessionJson, callback)
                        TRANSACTION_showSplash -> showSplash(sessionJson, activityId, callback)
                    }
                }
            }
            // Marks success in the reply; the Proxy's readException consumes it.
            reply?.writeNoException()
            return true
        }

        private class Proxy(private val remote: IBinder) : IHoneyAdRemoteService {
            override fun asBinder(): IBinder = remote

            override fun loadReward(sessionJson: String, callback: IHoneyAdRemoteCallback) =
                call(TRANSACTION_loadReward) { writeString(sessionJson); writeStrongBinder(callback.asBinder()) }

            override fun showReward(sessionJson: String, activityId: String?, callback: IHoneyAdRemoteCallback) =
                call(TRANSACTION_showReward) {
                    // activityId may be null; Parcel writes it as a null string and Stub reads it
                    // back as null.
                    writeString(sessionJson); writeString(activityId); writeStrongBinder(callback.asBinder())
                }

            override fun loadInterstitial(sessionJson: String, callback: IHoneyAdRemoteCallback) =
                call(TRANSACTION_loadInterstitial) { writeString(sessionJson); writeStrongBinder(callback.asBinder()) }

            override fun showInterstitial(sessionJson: String, activityId: String?, callback: IHoneyAdRemoteCallback) =
                call(TRANSACTION_showInterstitial) {
                    writeString(sessionJson); writeString(activityId); writeStrongBinder(callback.asBinder())
                }

            override fun loadSplash(sessionJson: String, callback: IHoneyAdRemoteCallback) =
                call(TRANSACTION_loadSplash) { writeString(sessionJson); writeStrongBinder(callback.asBinder()) }

            override fun showSplash(sessionJson: String, activityId: String?, callback: IHoneyAdRemoteCallback) =
                call(TRANSACTION_showSplash) {
                    writeString(sessionJson); writeString(activityId); writeStrongBinder(callback.asBinder())
                }

            override fun destroy(adType: String, requestId: String) =
                call(TRANSACTION_destroy) { writeString(adType); writeString(requestId) }

            /**
             * Transacts with flags 0, so the call blocks until the host replies; readException
             * then rethrows an exception the host recorded. Both parcels are recycled in finally,
             * also when transact or readException throws.
             */
            private inline fun call(code: Int, write: Parcel.() -> Unit) {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.write()
                    remote.transact(code, data, reply, 0)
                    reply.readException()
                } finally {
                    reply.recycle()
                    data.recycle()
                }
            }
        }

        companion object {
            const val DESCRIPTOR = "com.yy.myuko.feature.honeyad.IHoneyAdRemoteService"

            const val TRANSACTION_loadReward = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_showReward = IBinder.FIRST_CALL_TRANSACTION + 1
            const val TRANSACTION_loadInterstitial = IBinder.FIRST_CALL_TRANSACTION + 2
            const val TRANSACTION_showInterstitial = IBinder.FIRST_CALL_TRANSACTION + 3
            const val TRANSACTION_loadSplash = IBinder.FIRST_CALL_TRANSACTION + 4
            const val TRANSACTION_showSplash = IBinder.FIRST_CALL_TRANSACTION + 5
            /**
             * Must stay the highest code: onTransact's range check uses it as the upper bound.
             */
            const val TRANSACTION_destroy = IBinder.FIRST_CALL_TRANSACTION + 6

            /** The local service when [obj] lives in this process, else a proxy; null for null. */
            @JvmStatic
            fun asInterface(obj: IBinder?): IHoneyAdRemoteService? {
                if (obj == null) return null
                val local = obj.queryLocalInterface(DESCRIPTOR)
                return local as? IHoneyAdRemoteService ?: Proxy(obj)
            }
        }
    }
}
