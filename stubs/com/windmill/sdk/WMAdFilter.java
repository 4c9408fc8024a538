// Stand-in for com.windmill.sdk.WMAdFilter (WindMill/ToBid ad SDK): conditions excluding ad sources from a load.
package com.windmill.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WMAdFilter {
  private final Map<String, List<String>> conditions = new LinkedHashMap<>();

  /** Adds the condition "{@code key} is one of {@code values}". */
  public WMAdFilter in(String key, List<String> values) {
    conditions.put(key, new ArrayList<>(values));
    return this;
  }

  public Map<String, List<String>> getConditions() {
    return conditions;
  }
}
