// Stand-in for com.tencent.tinker.loader.TinkerRuntimeException (Tinker hot-patch host).
package com.tencent.tinker.loader;

public class TinkerRuntimeException extends RuntimeException {
  private static final String TINKER_RUNTIME_EXCEPTION_PREFIX = "Tinker Exception:";

  public TinkerRuntimeException(String detailMessage) {
    super(TINKER_RUNTIME_EXCEPTION_PREFIX + detailMessage);
  }

  public TinkerRuntimeException(String detailMessage, Throwable throwable) {
    super(TINKER_RUNTIME_EXCEPTION_PREFIX + detailMessage, throwable);
  }
}
