// Stand-in for androidx.media3.common.util.UnstableApi (Media3 common): the marker of Media3's unstable API.
package androidx.media3.common.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface UnstableApi {}
