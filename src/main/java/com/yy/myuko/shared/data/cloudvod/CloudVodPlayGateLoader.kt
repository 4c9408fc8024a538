package com.yy.myuko.shared.data.cloudvod

import com.yy.myuko.feature.videoplayer.player.CloudVodPlayGate
import com.yy.myuko.feature.videoplayer.player.CloudVodTicketSource

/**
 * Sets [CloudVodPlayGate] from the app's public configs. Playing through cloud VOD needs its remote
 * switch, a 64-bit process (the media library ships for 64-bit only) and a ticket source; casting
 * needs its own switch on top of that. Without configs both stay off.
 */
object CloudVodPlayGateLoader {
    data class Switches(val play: Boolean, val cast: Boolean)

    const val KEY_PLAY = "player.cloudvod.play.enabled"
    const val KEY_CAST = "player.cloudvod.cast.enabled"
    const val KEY_GATEWAY_HOSTS = "player.cloudvod.gateway_hosts"

    fun apply(configs: Map<String, String>?, is64Bit: Boolean?, source: CloudVodTicketSource?): Switches {
        val play = configs?.get(KEY_PLAY)?.trim() == "1" && is64Bit == true && source != null
        val cast = play && configs?.get(KEY_CAST)?.trim() == "1"
        CloudVodPlayGate.ticketSource = source
        CloudVodPlayGate.allowedGatewayHosts = configs?.get(KEY_GATEWAY_HOSTS)
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            ?: emptySet()
        CloudVodPlayGate.playEnabled = play
        CloudVodPlayGate.castEnabled = cast
        return Switches(play, cast)
    }
}
