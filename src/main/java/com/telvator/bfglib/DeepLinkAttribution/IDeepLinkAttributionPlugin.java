package com.telvator.bfglib.DeepLinkAttribution;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Interface for deep link attribution integrations.
 */
public interface IDeepLinkAttributionPlugin
{
    /**
     * Return true if the deep link attribution integration is enabled. If there are any errors that prevent tracking
     * of events, then this method should return false.
     * @return  true if enabled, false otherwise.
     */
    boolean isEnabled();

    /***
     * Track a purchase with the deep link attribution vendor.
     * @param priceInLocalCurrency  Total price paid in the currency of the purchase
     * @param currencyCode  Currency code
     * @param productId Product ID
     * @param transactionId Transaction ID
     */
    void trackPurchase(
            double priceInLocalCurrency,
            @NonNull String currencyCode,
            @NonNull String productId,
            @NonNull String transactionId);

    /***
     * Logs an analytic event with the deep link attribution integration.
     * @param eventName Name of the event
     */
    void logAnalytic(
            @NonNull String eventName);

    /***
     * Logs an analytic event with the deep link attribution integration.
     * @param eventName  Name of the event.
     * @param eventAttributes  Event-specific attribute names and values.
     */
    void logAnalytic(
            @NonNull String eventName,
            @NonNull Map<String, Object> eventAttributes);

    /***
     * Logs a deep link to the deep link attribution integration.
     * @param deepLink  The deep link.
     * @param conversionData  Optional metadata associated with the deep link.
     * @param error  Optional error info if there was a problem.
     * @param providerId  Provider ID.
     */
    void logDeepLink(
            @Nullable String deepLink,
            @Nullable Map<String, String> conversionData,
            @Nullable String error,
            int providerId);

    /**
     * Get the device id associated with the vendor
     */
    @Nullable
    String getVendorDeviceId(@NonNull String vendorDeviceIdKeyName);

    /**
     * Get the developer key associated with the vendor
     */
    @Nullable
    String getDeveloperKey(@NonNull String developerKeyKeyName);
}
