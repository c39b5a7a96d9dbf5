/*
 * Stand-in for bfglib's billing layer (not rebuilt here). The app is a Google Play build, and no
 * store answers here: a product has details only when a test's own call has put them in.
 */
package com.telvator.bfglib.bfgpurchase;

import java.util.Hashtable;

public class bfgPurchase
{
    private static final bfgPurchase sInstance = new bfgPurchase();

    private final Hashtable<String, Hashtable<String, Object>> mProductInformation = new Hashtable<>();

    public static bfgPurchase sharedInstance()
    {
        return sInstance;
    }

    public String getAppstoreName()
    {
        return "google";
    }

    /**
     * @return the product's details, such as "priceMicros" and "currency", or null
     */
    public Hashtable<String, Object> productInformation(String productId)
    {
        return mProductInformation.get(productId);
    }

    public void putProductInformation(String productId, Hashtable<String, Object> information)
    {
        mProductInformation.put(productId, information);
    }
}
