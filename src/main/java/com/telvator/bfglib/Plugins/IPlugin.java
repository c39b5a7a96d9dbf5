package com.telvator.bfglib.Plugins;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Defines the standard interface for plugins
 */

public interface IPlugin
{
    /**
     * Do any required initialization for the plugin
     * @param context  The context to use for any associated components
     * @return  true if the plugin was successfully initialized.  False otherwise.
     */
    boolean initialize(@NonNull Context context);

    /**
     * Returns the plugin name
     * @return  The plugins name
     */
    @NonNull String getPluginName();
}
