// Stand-in for androidx.media3.common.C (Media3 common): the shared constants the callers read.
package androidx.media3.common;

public final class C {
  private C() {}

  /** Represents an unset or unknown length. */
  public static final int LENGTH_UNSET = -1;
  /** A return value for methods where the end of an input was encountered. */
  public static final int RESULT_END_OF_INPUT = -1;
  /** Represents an unset or unknown time or duration. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
}
