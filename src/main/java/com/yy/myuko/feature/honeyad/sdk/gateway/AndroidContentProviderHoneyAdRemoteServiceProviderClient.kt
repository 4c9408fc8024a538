/*
 * Fetches the host's ad-service Binder through ContentResolver.call on the provider at the given
 * authority. It checks the Binder's interface descriptor before wrapping it as
 * IHoneyAdRemoteService. A missing Bundle, missing Binder or failed conversion throws
 * IllegalStateException.
 */
package com.yy.myuko.feature.honeyad.sdk.gateway

import android.content.Context
import android.net.Uri
import android.os.RemoteException

import com.yy.myuko.feature.honeyad.sdk.transport.IHoneyAdRemoteService

class AndroidContentProviderHoneyAdRemoteServiceProviderClient(
    private val context: Context
) : HoneyAdRemoteServiceProviderClient {

    /**
     * interfaceDescriptor is itself a cross-process call, so a dead host surfaces here as
     * RemoteException.
     */
    @Throws(RemoteException::class)
    override fun getRemoteService(authority: String): IHoneyAdRemoteService {
        val bundle = context.contentResolver.call(
            Uri.parse("content://$authority"),
            "honey_ad_get_remote_service",
            null,
            null
        ) ?: error("HoneyAd 远程服务 Provider 未返回 Bundle，authority=$authority")

        val binder = bundle.getBinder("honey_ad_remote_service_binder")
            ?: error("HoneyAd 远程服务 Provider 未返回 Binder，authority=$authority")

        val actualProtocolVersion = binder.interfaceDescriptor
        // A null descriptor also fails this check. That stops a Binder speaking another interface
        // from being cast and called.
        check(actualProtocolVersion == "com.yy.myuko.feature.honeyad.IHoneyAdRemoteService") {
            "HoneyAd 远程服务 Binder 协议不匹配，expected=com.yy.myuko.feature.honeyad.IHoneyAdRemoteService actual=${actualProtocolVersion.orEmpty()}"
        }

        return IHoneyAdRemoteService.Stub.asInterface(binder)
            ?: error("HoneyAd 远程服务 Binder 无法转换为 IHoneyAdRemoteService")
    }
}
