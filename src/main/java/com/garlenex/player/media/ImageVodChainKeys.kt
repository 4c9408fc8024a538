package com.garlenex.player.media

/** 取钥接口返回的密钥链（已解码）：各轮算法 id 与对应 key。 */
data class ImageVodChainKeys(val algorithmIds: List<Int>, val keys: List<ByteArray>)
