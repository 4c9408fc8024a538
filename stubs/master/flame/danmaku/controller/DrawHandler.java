// Stand-in for master.flame.danmaku.controller.DrawHandler (DanmakuFlameMaster): the draw loop's callback type; the stand-in runs no draw loop.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler {
  /** Read by class preloaders to load this class. */
  public static final int a;

  static {
    a = 0;
  }

  public interface Callback {
    void prepared();

    void updateTimer(DanmakuTimer timer);

    void danmakuShown(BaseDanmaku danmaku);

    void drawingFinished();
  }
}
