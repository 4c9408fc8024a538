// Stand-in for master.flame.danmaku.danmaku.model.android.DanmakuFactory (DanmakuFlameMaster): creates danmaku by type.
package master.flame.danmaku.danmaku.model.android;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.FBDanmaku;
import master.flame.danmaku.danmaku.model.FTDanmaku;
import master.flame.danmaku.danmaku.model.L2RDanmaku;
import master.flame.danmaku.danmaku.model.R2LDanmaku;

public class DanmakuFactory {
  public static final long COMMON_DANMAKU_DURATION = 3800;
  public static final long MIN_DANMAKU_DURATION = 4000;

  public static DanmakuFactory create() {
    return new DanmakuFactory();
  }

  /** A danmaku of {@code type} (a BaseDanmaku.TYPE_*), or null for an unknown type. */
  public BaseDanmaku createDanmaku(int type, DanmakuContext context) {
    // Scroll time here ignores the view width, unlike the library.
    long scrollDuration = (long) (MIN_DANMAKU_DURATION * (context == null ? 1f : context.scrollSpeedFactor));
    switch (type) {
      case BaseDanmaku.TYPE_SCROLL_RL: return new R2LDanmaku(scrollDuration);
      case BaseDanmaku.TYPE_SCROLL_LR: return new L2RDanmaku(scrollDuration);
      case BaseDanmaku.TYPE_FIX_TOP: return new FTDanmaku(COMMON_DANMAKU_DURATION);
      case BaseDanmaku.TYPE_FIX_BOTTOM: return new FBDanmaku(COMMON_DANMAKU_DURATION);
      // TYPE_SPECIAL gives null here; the library builds a special danmaku.
      default: return null;
    }
  }
}
