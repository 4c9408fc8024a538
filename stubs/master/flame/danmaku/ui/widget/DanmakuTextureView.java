// Stand-in for master.flame.danmaku.ui.widget.DanmakuTextureView (DanmakuFlameMaster, with the app's build's hooks): a TextureView that accepts danmaku and runs their clock, but draws nothing.
package master.flame.danmaku.ui.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.renderer.IRenderer;

/**
 * No draw loop runs here: the clock moves only when drawDanmakus or a clock setter is called, and
 * of the callbacks only prepared is ever called, unlike the library, whose draw thread drives all
 * of them.
 */
public class DanmakuTextureView extends TextureView implements TextureView.SurfaceTextureListener {
  /** Read by class preloaders to load this class. */
  public static final int a;

  static {
    a = 0;
  }

  private final Danmakus danmakus = new Danmakus();
  private final DanmakuTimer timer = new DanmakuTimer();
  private DanmakuContext config;
  private DrawHandler.Callback callback;
  private HandlerThread handlerThread;
  private boolean surfaceCreated;
  private boolean prepared;
  private boolean started;
  private boolean paused;
  private boolean danmakuVisible = true;
  private boolean forceHardwareCanvasFailure;
  // The clock: the time at which it was last set, and the uptime it was set at.
  private long baseTime;
  private long baseUptime;

  public DanmakuTextureView(Context context) {
    super(context);
    init();
  }

  public DanmakuTextureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  private void init() {
    setOpaque(false);
    setSurfaceTextureListener(this);
  }

  // ---- IDanmakuView ----

  public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
    this.config = config;
    if (parser != null) {
      parser.setConfig(config).setTimer(timer);
      // Parsing here runs on the calling thread, where the library parses on its draw handler.
      IDanmakus parsed = parser.getDanmakus();
      if (parsed != null) parsed.forEachSync(new IDanmakus.DefaultConsumer<BaseDanmaku>() {
        @Override
        public int accept(BaseDanmaku t) {
          addDanmaku(t);
          return ACTION_CONTINUE;
        }
      });
    }
    prepared = true;
    DrawHandler.Callback cb = callback;
    if (cb != null) post(cb::prepared);
  }

  public boolean isPrepared() {
    return prepared;
  }

  public DanmakuContext getConfig() {
    return config;
  }

  public void setCallback(DrawHandler.Callback callback) {
    this.callback = callback;
  }

  public void addDanmaku(BaseDanmaku item) {
    item.setTimer(timer);
    danmakus.addItem(item);
  }

  public void invalidateDanmaku(BaseDanmaku item, boolean remeasure) {}

  public void removeAllDanmakus(boolean isClearDanmakusOnScreen) {
    // The isClearDanmakusOnScreen flag is ignored here.
    danmakus.clear();
    onDrawnItemsInvalidated();
  }

  public void removeAllLiveDanmakus() {
    danmakus.forEachSync(new IDanmakus.DefaultConsumer<BaseDanmaku>() {
      @Override
      public int accept(BaseDanmaku t) {
        return t.isLive ? ACTION_REMOVE : ACTION_CONTINUE;
      }
    });
  }

  public void clearDanmakusOnScreen() {
    onDrawnItemsInvalidated();
  }

  /** The danmaku on screen: none, since nothing is drawn. */
  public IDanmakus getCurrentVisibleDanmakus() {
    return new Danmakus();
  }

  public void start() {
    start(0);
  }

  public void start(long position) {
    setClock(position);
    started = true;
    paused = false;
  }

  public void pause() {
    if (!paused) setClock(getCurrentTime());
    paused = true;
  }

  public void resume() {
    if (paused) setClock(baseTime);
    paused = false;
  }

  public void seekTo(Long ms) {
    setClock(ms);
    onDrawnItemsInvalidated();
  }

  public void stop() {
    started = false;
    paused = false;
  }

  public void release() {
    stop();
    danmakus.clear();
    if (handlerThread != null) {
      handlerThread.quitSafely();
      handlerThread = null;
    }
  }

  public boolean isPaused() {
    return paused;
  }

  public void show() {
    danmakuVisible = true;
  }

  public void hide() {
    danmakuVisible = false;
  }

  public boolean isShown() {
    return danmakuVisible && super.isShown();
  }

  /** The danmaku clock in milliseconds. */
  public long getCurrentTime() {
    if (!started || paused) return baseTime;
    return baseTime + (SystemClock.uptimeMillis() - baseUptime);
  }

  private void setClock(long time) {
    baseTime = time;
    baseUptime = SystemClock.uptimeMillis();
    timer.update(time);
  }

  /**
   * Drawing cache, FPS display, thread type and redraw while paused are all ignored here.
   */
  public void enableDanmakuDrawingCache(boolean enable) {}

  public void showFPS(boolean show) {}

  public void setDrawingThreadType(int type) {}

  public void redrawWhenPaused() {}

  /** Draws one frame; nothing is drawn here, so it takes no time. */
  public long drawDanmakus() {
    timer.update(getCurrentTime());
    return 0;
  }

  public boolean isViewReady() {
    return surfaceCreated;
  }

  public boolean isHardwareCanvasFailed() {
    return forceHardwareCanvasFailure;
  }

  public void setForceHardwareCanvasFailure(boolean force) {
    forceHardwareCanvasFailure = force;
  }

  /** Nanoseconds the last handler frame took to draw; negative, as no frame is drawn. */
  public long getLastHandlerDrawNs() {
    return -1;
  }

  /** Backpressure counters; slot 4 is the time of the last event, Long.MIN_VALUE when there was none. */
  public long[] getBackpressureTotals() {
    return new long[] {0, 0, 0, 0, Long.MIN_VALUE};
  }

  /** The view that presents main-thread frames, if any. */
  public View getMainThreadCanvasView() {
    return null;
  }

  /** The looper of a draw thread. */
  protected synchronized Looper getLooper(int drawerIndex) {
    if (handlerThread == null) {
      handlerThread = new HandlerThread("DFM Handler Thread #" + drawerIndex);
      handlerThread.start();
    }
    return handlerThread.getLooper();
  }

  // ---- hooks of the app's build ----

  protected void onDrawnItemsInvalidated() {}

  protected void onIdleBlankFrameSkipped() {}

  protected void onHandlerFrameRendered(IRenderer.RenderingState rs) {}

  protected void onHardwareCanvasStall(long elapsedMs) {}

  protected void onHardwareSurfaceRebuilt(long elapsedMs) {}

  protected void onHardwareCanvasSlowFrame(long elapsedMs, String reason) {}

  protected void onBackpressureForcedRelease(String message) {}

  protected void onBackpressureDisabled(String message) {}

  protected void onMainThreadFramePresented() {}

  // ---- SurfaceTextureListener ----

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    surfaceCreated = true;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
    surfaceCreated = false;
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
}
