/*
 * Carries the host's per-ad event stream back to the caller. Proxy writes the interface token and
 * one JSON string and sends them one-way with no reply parcel, so the sender does not wait for the
 * handler and gets no exception back from it. Stub checks the token, reads the string and
 * dispatches on the transaction code. Both sides must agree on DESCRIPTOR and on the two codes.
 */
package com.yy.myuko.feature.honeyad.sdk.transport

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException

/**
 * Binder callback the host reports one ad's events through (oneway): ad events and waterfall
 * source events, each as the JSON of [HoneyAdProtocolCodec]. Shaped as Android's aidl tool shapes
 * one.
 */
interface IHoneyAdRemoteCallback : IInterface {
    @Throws(RemoteException::class)
    fun onAdEvent(eventJson: String)

    @Throws(RemoteException::class)
    fun onSourceEvent(eventJson: String)

    abstract class Stub : Binder(), IHoneyAdRemoteCallback {
        init {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in the same
            // process returns it and asInterface skips the proxy.
            attachInterface(this, DESCRIPTOR)
        }

        override fun asBinder(): IBinder = this

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                INTERFACE_TRANSACTION -> {
                    reply?.writeString(DESCRIPTOR)
                    return true
                }
                TRANSACTION_onAdEvent, TRANSACTION_onSourceEvent -> {
                    data.enforceInterface(DESCRIPTOR)
                    // A null string is passed on as empty, so the handlers always get a non-null
                    // argument.
                    val json = data.readString().orEmpty()
                    if (code == TRANSACTION_onAdEvent) onAdEvent(json) else onSourceEvent(json)
                    return true
                }
            }
            return super.onTransact(code, data, reply, flags)
        }

        private class Proxy(private val remote: IBinder) : IHoneyAdRemoteCallback {
            override fun asBinder(): IBinder = remote

            override fun onAdEvent(eventJson: String) = call(TRANSACTION_onAdEvent, eventJson)

            override fun onSourceEvent(eventJson: String) = call(TRANSACTION_onSourceEvent, eventJson)

            private fun call(code: Int, json: String) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeString(json)
                    // FLAG_ONEWAY with a null reply: transact returns without waiting for
                    // onTransact on the receiving side.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY)
                } finally {
                    data.recycle()
                }
            }
        }

        companion object {
            const val DESCRIPTOR = "com.yy.myuko.feature.honeyad.IHoneyAdRemoteCallback"

            const val TRANSACTION_onAdEvent = IBinder.FIRST_CALL_TRANSACTION
            const val TRANSACTION_onSourceEvent = IBinder.FIRST_CALL_TRANSACTION + 1

            @JvmStatic
            fun asInterface(obj: IBinder?): IHoneyAdRemoteCallback? {
                if (obj == null) return null
                val local = obj.queryLocalInterface(DESCRIPTOR)
                // An in-process Stub found under DESCRIPTOR is used directly; any other binder is
                // wrapped in a Proxy.
                return local as? IHoneyAdRemoteCallback ?: Proxy(obj)
            }
        }
    }
}
