// Stand-in for master.flame.danmaku.danmaku.model.R2LDanmaku (DanmakuFlameMaster): a right-to-left scrolling danmaku.
package master.flame.danmaku.danmaku.model;

public class R2LDanmaku extends BaseDanmaku {
  public R2LDanmaku(long duration) {
    this.duration = duration;
  }

  @Override
  public int getType() {
    return TYPE_SCROLL_RL;
  }
}
