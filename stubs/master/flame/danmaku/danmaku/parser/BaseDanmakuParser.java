// Stand-in for master.flame.danmaku.danmaku.parser.BaseDanmakuParser (DanmakuFlameMaster): turns a source into danmaku, once.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;

public abstract class BaseDanmakuParser {
  protected DanmakuContext mContext;
  protected DanmakuTimer mTimer;
  private IDanmakus mDanmakus;

  public BaseDanmakuParser setConfig(DanmakuContext config) {
    mContext = config;
    return this;
  }

  public BaseDanmakuParser setTimer(DanmakuTimer timer) {
    mTimer = timer;
    return this;
  }

  public DanmakuTimer getTimer() {
    return mTimer;
  }

  public IDanmakus getDanmakus() {
    // The first parse here skips the library's factory-duration reset and source release.
    if (mDanmakus == null) mDanmakus = parse();
    return mDanmakus;
  }

  protected abstract IDanmakus parse();
}
