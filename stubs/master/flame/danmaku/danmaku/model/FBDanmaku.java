// Stand-in for master.flame.danmaku.danmaku.model.FBDanmaku (DanmakuFlameMaster): a danmaku fixed at the bottom.
package master.flame.danmaku.danmaku.model;

public class FBDanmaku extends FTDanmaku {
  public FBDanmaku(long duration) {
    super(duration);
  }

  @Override
  public int getType() {
    return TYPE_FIX_BOTTOM;
  }
}
