/*
 * Stand-in for bfglib's billing layer (not rebuilt here): an Amazon store purchase, whose receipt
 * carries its own price.
 */
package com.telvator.bfglib.bfgpurchase;

public class AmazonPurchase extends Purchase
{
    private final String mSku;
    private final double mPrice;

    public AmazonPurchase(String receiptId, String sku, double price)
    {
        super(receiptId);
        mSku = sku;
        mPrice = price;
    }

    public String getReceiptId()
    {
        return getOrderId();
    }

    public String getSku()
    {
        return mSku;
    }

    public double getPriceDouble()
    {
        return mPrice;
    }
}
