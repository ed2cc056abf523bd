// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

/**
 * One product for the product and cart events. The subtotal is an amount of money (a subtotal of
 * 0 is sent as no subtotal by the single-product event); units is a count.
 */
public class ORAProduct {
    private final String mType;
    private final String mId;
    private final String mSku;
    private final String mName;
    private final String mCategory;
    private final String mBrand;
    private final double mSubTotal;
    private final int mUnits;

    public ORAProduct(String type, String id, String sku, String name, String category, String brand,
                      double subTotal, int units) {
        mType = type;
        mId = id;
        mSku = sku;
        mName = name;
        mCategory = category;
        mBrand = brand;
        mSubTotal = subTotal;
        mUnits = units;
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public String getSku() {
        return mSku;
    }

    public String getName() {
        return mName;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getBrand() {
        return mBrand;
    }

    public double getSubTotal() {
        return mSubTotal;
    }

    public int getUnits() {
        return mUnits;
    }
}
