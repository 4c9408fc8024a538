// Stand-in for androidx.media3.common.util.Log (media3): the logger media3 writes through, and setLogger.
package androidx.media3.common.util;

public final class Log {
  /**
   * These methods take only a tag and a message, whereas in media3 each also receives a nullable
   * Throwable.
   */
  public interface Logger {
    void d(String tag, String message);
    void i(String tag, String message);
    void w(String tag, String message);
    void e(String tag, String message);

    Logger DEFAULT = new Logger() {
      @Override public void d(String tag, String message) { android.util.Log.d(tag, message); }
      @Override public void i(String tag, String message) { android.util.Log.i(tag, message); }
      @Override public void w(String tag, String message) { android.util.Log.w(tag, message); }
      @Override public void e(String tag, String message) { android.util.Log.e(tag, message); }
    };
  }

  private static volatile Logger logger = Logger.DEFAULT;

  private Log() {}

  public static void setLogger(Logger newLogger) {
    logger = newLogger;
  }

  public static Logger getLogger() {
    return logger;
  }
}
