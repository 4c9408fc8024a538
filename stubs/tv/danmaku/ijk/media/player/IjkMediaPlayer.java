// Stand-in for tv.danmaku.ijk.media.player.IjkMediaPlayer (ijkplayer): the native player, of which only the library loading is used; there are no ijkplayer libraries here to load.
package tv.danmaku.ijk.media.player;

public final class IjkMediaPlayer {

  /** Loads native libraries by name. */
  public interface IjkLibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
  }

  private static volatile boolean librariesLoaded;

  /** Loads the ijkplayer libraries once; the stand-in has none, so it only records the call. */
  public static void loadLibrariesOnce(IjkLibLoader libLoader) {
    synchronized (IjkMediaPlayer.class) {
      librariesLoaded = true;
    }
  }
}
