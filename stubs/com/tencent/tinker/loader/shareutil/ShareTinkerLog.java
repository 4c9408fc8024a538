// Stand-in for com.tencent.tinker.loader.shareutil.ShareTinkerLog (Tinker hot-patch host): Tinker's log, routed to a replaceable implementation.
package com.tencent.tinker.loader.shareutil;

import android.util.Log;

public final class ShareTinkerLog {
  private ShareTinkerLog() {}

  /** Where Tinker's log lines go. */
  public interface TinkerLogImp {
    void v(String tag, String msg, Object... obj);

    void d(String tag, String msg, Object... obj);

    void i(String tag, String msg, Object... obj);

    void w(String tag, String msg, Object... obj);

    void e(String tag, String msg, Object... obj);

    void printErrStackTrace(String tag, Throwable tr, String format, Object... obj);
  }

  private static final TinkerLogImp DEFAULT = new TinkerLogImp() {
    private String format(String msg, Object... obj) {
      return obj == null || obj.length == 0 ? msg : String.format(msg, obj);
    }

    @Override public void v(String tag, String msg, Object... obj) { Log.v(tag, format(msg, obj)); }
    @Override public void d(String tag, String msg, Object... obj) { Log.d(tag, format(msg, obj)); }
    @Override public void i(String tag, String msg, Object... obj) { Log.i(tag, format(msg, obj)); }
    @Override public void w(String tag, String msg, Object... obj) { Log.w(tag, format(msg, obj)); }
    @Override public void e(String tag, String msg, Object... obj) { Log.e(tag, format(msg, obj)); }

    @Override
    public void printErrStackTrace(String tag, Throwable tr, String format, Object... obj) {
      Log.e(tag, format(format == null ? "" : format, obj), tr);
    }
  };

  private static volatile TinkerLogImp impl = DEFAULT;

  public static void setTinkerLogImp(TinkerLogImp imp) {
    impl = imp != null ? imp : DEFAULT;
  }

  public static TinkerLogImp getImpl() {
    return impl;
  }

  public static void i(String tag, String msg, Object... obj) { impl.i(tag, msg, obj); }
  public static void w(String tag, String msg, Object... obj) { impl.w(tag, msg, obj); }
  public static void e(String tag, String msg, Object... obj) { impl.e(tag, msg, obj); }

  public static void printErrStackTrace(String tag, Throwable tr, String format, Object... obj) {
    impl.printErrStackTrace(tag, tr, format, obj);
  }
}
