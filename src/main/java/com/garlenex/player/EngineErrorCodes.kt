package com.garlenex.player

/**
 * Whether [code] from the engine named [engineName] is a network failure: IJK's HTTP (100),
 * timeout (700), unreachable (701, -10000) codes and Media3's IO codes (2000..2999), as
 * [GarlenexErrorMapper] maps them.
 */
internal fun isEngineNetworkErrorCode(engineName: String?, code: Int?): Boolean = when (engineName) {
    "IJK" -> code == 100 || code == 700 || code == 701 || code == -10_000
    "MEDIA3" -> code != null && code in 2000..2999
    else -> false
}
