/*
 * Callback implementing p.a that holds a shared attribution map and a weak reference to a Context.
 * On success, ˎ merges the returned entries into that map and reports it. On failure, ˋ reports
 * the unchanged map and forwards the message to the listener in AppsFlyerLib.ͺ.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements p.a {
  private AppsFlyerLib lib;
  private Map attributionData;
  private WeakReference contextReference;

  AppsFlyerLib$1(AppsFlyerLib lib, Map attributionData, WeakReference contextReference)
  {
    this.lib = lib;
    this.attributionData = attributionData;
    this.contextReference = contextReference;
  }

  @Override
  public final void ˎ(Map<String, String> paramMap) {
    // Each key from paramMap replaces any entry under the same key in attributionData.
    Iterator localIterator = paramMap.keySet().iterator();
    while (localIterator.hasNext())
    {
      String str = (String)localIterator.next();
      this.attributionData.put(str, paramMap.get(str));
    }
    reportAttribution(this.attributionData);
    AppsFlyerLib.access$7900(this.attributionData);
  }
  
  @Override
  public final void ˋ(String paramString)
  {
    // With no listener in ͺ, a failure reports nothing at all.
    if (AppsFlyerLib.ͺ != null)
    {
      reportAttribution(this.attributionData);
      AppsFlyerLib.ͺ.onAttributionFailure(paramString);
    }
  }
  
  private void reportAttribution(Map<String, String> paramMap)
  {
    String str;
    // If the Context has been garbage-collected, the map is not stored under
    // "deeplinkAttribution".
    if (this.contextReference.get() != null)
    {
      JSONObject localJSONObject = new JSONObject(paramMap);
      str = localJSONObject.toString();
      AppsFlyerLib.access$7500((Context)this.contextReference.get(), "deeplinkAttribution", str);
    }
  }
}
