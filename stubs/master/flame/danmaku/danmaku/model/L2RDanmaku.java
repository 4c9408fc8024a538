// Stand-in for master.flame.danmaku.danmaku.model.L2RDanmaku (DanmakuFlameMaster): a left-to-right scrolling danmaku.
package master.flame.danmaku.danmaku.model;

public class L2RDanmaku extends R2LDanmaku {
  public L2RDanmaku(long duration) {
    super(duration);
  }

  @Override
  public int getType() {
    return TYPE_SCROLL_LR;
  }
}
