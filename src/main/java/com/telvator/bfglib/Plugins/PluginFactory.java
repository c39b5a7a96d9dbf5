package com.telvator.bfglib.Plugins;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.List;

/**
 * Base class that can be used to create an instance of all plugins that meet a specific criteria
 */

public abstract class PluginFactory<T>
{
    /**
     * Get all of the plugins of type T that are available to the build.
     * @param context application's context
     * @return  List of plugin objects
     */
    abstract public List<T> getPlugins(@NonNull Context context);

    /**
     * Initialize the plugin.  If the plugin initializes successfully it is added to the list
     * @param plugin    The plugin to be initialized and added
     * @param pluginList  The list the plugin will be added to if it is successfully initialized
     * @param context   Application's context
     */
    protected void initializeAndAddPlugin(
            @NonNull IPlugin plugin,
            @NonNull List<T> pluginList,
            @NonNull Context context)
    {
        // A plugin whose initialize() fails is dropped, so the list holds only initialized
        // plugins.
        if (plugin.initialize(context))
        {
            // Unchecked cast: the plugin must also implement T, or a ClassCastException can
            // surface later when the list is used.
            pluginList.add((T) plugin);
        }
    }
}
