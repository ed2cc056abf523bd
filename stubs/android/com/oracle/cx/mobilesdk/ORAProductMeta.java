// Stand-in for the missing part of the analytics SDK, written for this project from its callers.
package com.oracle.cx.mobilesdk;

/**
 * Products as parallel arrays, one index per product, joined with ";" by ORAEventBuilder. The type
 * is a product event code: "a" (add), "r" (remove) or "v" (view).
 */
public class ORAProductMeta {
    private final String mType;
    private final String[] mProductId;
    private final String[] mProductSku;
    private final String[] mProductUnit;
    private final String[] mProductSubTotal;
    private final String[] mProductName;
    private final String[] mProductCategory;
    private final String[] mProductBrand;

    public ORAProductMeta(String type, String[] productId, String[] productSku, String[] productUnit,
                          String[] productSubTotal, String[] productName, String[] productCategory,
                          String[] productBrand) {
        mType = type;
        mProductId = productId;
        mProductSku = productSku;
        mProductUnit = productUnit;
        mProductSubTotal = productSubTotal;
        mProductName = productName;
        mProductCategory = productCategory;
        mProductBrand = productBrand;
    }

    public String getType() {
        return mType;
    }

    public String[] getProductId() {
        return mProductId;
    }

    public String[] getProductSku() {
        return mProductSku;
    }

    public String[] getProductUnit() {
        return mProductUnit;
    }

    public String[] getProductSubTotal() {
        return mProductSubTotal;
    }

    public String[] getProductName() {
        return mProductName;
    }

    public String[] getProductCategory() {
        return mProductCategory;
    }

    public String[] getProductBrand() {
        return mProductBrand;
    }
}
