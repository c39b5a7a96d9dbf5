/*
 * Stand-in for the AppsFlyer attribution service's listener (the service is not rebuilt here).
 */
package com.appsflyer;

public interface AppsFlyerTrackingRequestListener
{
    void onTrackingRequestSuccess();

    void onTrackingRequestFailure(String failureMessage);
}
