package com.telvator.bfglib.DeepLinkAttribution;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manager of DeepLinkAttribution Vendor Integrations
 */
public class DeepLinkAttributionMgr implements IDeepLinkAttributionPlugin
{
    private static final String TAG = DeepLinkAttributionMgr.class.getSimpleName();

    private static final DeepLinkAttributionMgr sInstance = new DeepLinkAttributionMgr();
    private static final Gateway sGateway = new Gateway(TAG);

    public static final String VENDOR_NAME_APPS_FLYER = "AppsFlyer";

    private List<IDeepLinkAttributionPlugin> mPlugins;

    private DeepLinkAttributionMgr()
    {
    }

    /**
     * Get the singleton
     */
    public static DeepLinkAttributionMgr getInstance()
    {
        // Blocks the caller until initialize() has opened the gateway, so callers never see
        // mPlugins unset.
        sGateway.waitUntilOpen();
        return sInstance;
    }

    /**
     * Initialize the object
     */
    public static void initialize()
    {
        Context context = bfgManager.getBaseContext();

        DeepLinkAttributionPluginFactory deepLinkAttributionPluginFactory = new DeepLinkAttributionPluginFactory();
        // Only plugins whose initialize() succeeded are in this list; it may be empty.
        sInstance.mPlugins = deepLinkAttributionPluginFactory.getPlugins(context);

        // Must come after mPlugins is assigned, because opening releases threads blocked in
        // getInstance().
        sGateway.open();
    }

    /**
     * Return true if the deep link attribution integration is enabled. If there are any errors that
     * prevent tracking of events, then this method should return false.
     * @return  true if enabled, false otherwise.
     */
    @Override
    public boolean isEnabled()
    {
        boolean result = false;
        // With no plugins the result is false, not vacuously true.
        if (mPlugins.size() != 0)
        {
            result = true;
            // True only when every plugin reports enabled; once result is false it stays false,
            // but every plugin is still queried.
            for (IDeepLinkAttributionPlugin pluginManager : mPlugins)
            {
                if (!result || !pluginManager.isEnabled())
                {
                    result = false;
                }
            }
        }
        return result;
    }

    /***
     * Track a purchase with the deep link attribution vendor.
     * @param priceInLocalCurrency  Total price paid in the currency of the purchase
     * @param currencyCode  Currency code
     * @param productId Product ID 
     * @param transactionId Transaction ID
     */
    @Override
    public void trackPurchase(
            double priceInLocalCurrency,
            @NonNull String currencyCode,
            @NonNull String productId,
            @NonNull String transactionId)
    {
        // If any string is null the purchase goes to no plugin at all.
        if (bfgAssert.nullParameter(currencyCode, "currency")
                || bfgAssert.nullParameter(productId, "productId")
                || bfgAssert.nullParameter(transactionId, "transactionId"))
        {
            return;
        }
        for (IDeepLinkAttributionPlugin pluginManager : mPlugins)
        {
            pluginManager.trackPurchase(priceInLocalCurrency, currencyCode, productId, transactionId);
        }
    }

    /***
     * Logs an analytic event the deep link attribution integration.
     * @param eventName Name of the event
     */
    @Override
    public void logAnalytic(
            @NonNull String eventName)
    {
        // Passes a fresh empty map so plugins always receive non-null metadata.
        logAnalytic(eventName, new HashMap<String, Object>());
    }

    /***
     * Logs an analytic event the deep link attribution integration.
     * @param eventName  Name of the event.
     * @param eventMetaData  Event-specific metadata/attribute names and values.
     */
    @Override
    public void logAnalytic(
            @NonNull String eventName,
            @NonNull Map<String, Object> eventMetaData)
    {
        for (IDeepLinkAttributionPlugin pluginManager : mPlugins)
        {
            pluginManager.logAnalytic(eventName,eventMetaData);
        }
    }

    /***
     * Logs a deep link to the deep link attribution integration.
     * @param deepLink  The deep link.
     * @param conversionData  Optional metadata associated with the deep link.
     * @param error  Optional error info if there was a problem.
     * @param providerId  Provider ID.
     */

    @Override
    public void logDeepLink(
            @Nullable String deepLink,
            @Nullable Map<String, String> conversionData,
            @Nullable String error,
            int providerId)
    {
        for (IDeepLinkAttributionPlugin pluginManager : mPlugins)
        {
            pluginManager.logDeepLink(deepLink, conversionData, error, providerId);
        }
    }

    /**
     * Returns the first non-null id in plugin order, or null if no plugin has one.
     */
    @Override
    @Nullable
    public String getVendorDeviceId(@NonNull String keyName)
    {
        for (IDeepLinkAttributionPlugin pluginManager : mPlugins)
        {
            String result = pluginManager.getVendorDeviceId(keyName);
            if (result != null)
            {
                return result;
            }
        }
        return null;

    }

    /**
     * Returns the first non-null key in plugin order, or null if no plugin has one.
     */
    @Override
    @Nullable
    public String getDeveloperKey(@NonNull String keyName)
    {
        for (IDeepLinkAttributionPlugin pluginManager : mPlugins)
        {
            String result = pluginManager.getDeveloperKey(keyName);
            if (result != null)
            {
                return result;
            }
        }
        return null;

    }
}
