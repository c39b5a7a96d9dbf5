/*
 * Builds the plugin list for the deep link attribution manager by offering a single vendor plugin,
 * which joins the returned list only if its initialize call succeeds, so the list can come back
 * empty.
 */
package com.telvator.bfglib.DeepLinkAttribution;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telvator.bfglib.Plugins.PluginFactory;

import java.util.ArrayList;
import java.util.List;

public class DeepLinkAttributionPluginFactory extends PluginFactory<IDeepLinkAttributionPlugin>
{
    @Override
    public List<IDeepLinkAttributionPlugin> getPlugins(@NonNull Context context)
    {
        List<IDeepLinkAttributionPlugin> result = new ArrayList<>();
        initializeAndAddPlugin(new DeepLinkAttributionPluginAppsFlyer(), result, context);
        return result;
    }
}
