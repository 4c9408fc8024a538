// Stand-in for com.tencent.tinker.loader.shareutil.ShareConstants (Tinker hot-patch host): the flags, result codes and names the stand-in uses.
package com.tencent.tinker.loader.shareutil;

public final class ShareConstants {
  private ShareConstants() {}

  public static final int TINKER_DISABLE = 0x00;
  public static final int TINKER_ENABLE_ALL = 0x0F;

  public static final String PATCH_DIRECTORY_NAME = "tinker";
  public static final String PATCH_TEMP_DIRECTORY_NAME = "tinker_temp";
  public static final String PATCH_BASE_NAME = "patch-";
  public static final int MD5_LENGTH = 32;

  public static final int ERROR_LOAD_OK = 0;
  public static final int ERROR_LOAD_DISABLE = -1;
  public static final int ERROR_LOAD_GET_INTENT_FAIL = -10000;

  public static final int ERROR_PATCH_OK = 0;
  public static final int ERROR_PATCH_DISABLE = -1;
  public static final int ERROR_PATCH_NOTEXIST = -2;
}
