/*
 * Stand-in for bfglib's billing layer (not rebuilt here): a store purchase, as its receipt tells.
 */
package com.telvator.bfglib.bfgpurchase;

public class Purchase
{
    private final String mOrderId;

    public Purchase(String orderId)
    {
        mOrderId = orderId;
    }

    public String getOrderId()
    {
        return mOrderId;
    }
}
