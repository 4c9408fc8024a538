// Stand-in for master.flame.danmaku.danmaku.model.android.AndroidDisplayer (DanmakuFlameMaster, as the app's
// build of it has it: an interface): the surface danmaku are drawn on, and the drawer hooks around each danmaku.
package master.flame.danmaku.danmaku.model.android

import android.graphics.Canvas
import master.flame.danmaku.danmaku.model.BaseDanmaku
import master.flame.danmaku.danmaku.model.CacheManager

interface AndroidDisplayer {
    val width: Int
    val height: Int
    val density: Float
    val scaledDensity: Float
    val margin: Int
    val isHardwareAccelerated: Boolean
    val cacheManager: CacheManager?
    val popWidth: Int
    val popHeight: Int

    fun draw(danmaku: BaseDanmaku?)
    fun draw(danmaku: BaseDanmaku?, canvas: Canvas?)
    fun resetSlopPixel(factor: Float)
    fun stop()

    /** Draws before and after the body of each danmaku at (left, top). */
    interface EffectDrawer {
        fun beforeDraw(danmaku: BaseDanmaku?, canvas: Canvas, left: Float, top: Float)
        fun afterDraw(danmaku: BaseDanmaku?, canvas: Canvas, left: Float, top: Float)
    }
}
