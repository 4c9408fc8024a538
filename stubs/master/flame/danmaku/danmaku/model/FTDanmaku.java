// Stand-in for master.flame.danmaku.danmaku.model.FTDanmaku (DanmakuFlameMaster): a danmaku fixed at the top.
package master.flame.danmaku.danmaku.model;

public class FTDanmaku extends BaseDanmaku {
  public FTDanmaku(long duration) {
    this.duration = duration;
  }

  @Override
  public int getType() {
    return TYPE_FIX_TOP;
  }
}
