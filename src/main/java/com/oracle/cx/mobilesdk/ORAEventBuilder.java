/*
 * Turns each tracking call's arguments into an ORAEventMap of string keys and values. Each builder
 * constructs the map with a path, descriptions and fixed codes. Builders that take an ORAEventMeta
 * use its path when it is set and a default otherwise. Most builders then call
 * buildBaseEventFromConfigSettings, which reads the shared static sConfig for IP masking and extra
 * params, before putting their own keys. Product and cart builders join parallel per-product
 * values with ";" and return null instead of a map when validation fails. Video builders share
 * buildBaseVideoEvent, and the playback ones also add position fields through
 * buildDynamicVideoEvent.
 */
package com.oracle.cx.mobilesdk;

import android.text.TextUtils;

import com.oracle.cx.mobilesdk.utils.ORALogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only static builders and an enum; the private constructor keeps the class from being
 * instantiated.
 */
class ORAEventBuilder {
    private static final String TAG = "ORAEventBuilder";
    /**
     * Separator that TextUtils.join puts between the per-product values of each parameter, so ids
     * {"A1","B2"} become "A1;B2".
     */
    private static final CharSequence PRODUCT_PARAM_ARRAY_DELIMITER = ";";
    /**
     * Logged by each product and cart builder when no product ids and no SKUs are given, just
     * before it returns null.
     */
    private static final String SKU_ERROR_MSG = "One of pn_id and pn_sku parameters must not be null";
    /**
     * Configuration shared by every build call and read only in buildBaseEventFromConfigSettings.
     * Nothing in this class assigns it, so while it stays null no config-derived keys are added to
     * any event.
     */
    static ORABaseConfig sConfig;

    private ORAEventBuilder() {
    }

    static ORAEventMap buildAdClickEvent(ORAEventMeta eventMeta,
                                         String eventAdName) {

        // The returned meta is dereferenced right after for path, description, type and custom
        // params, so the builder relies on this call handing back a usable object. If the meta has
        // no path, the map uses "/ad/click".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /** Put Ad Click event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/ad/click"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "adclick",
                "61",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        // Config-derived keys go in first and the ad keys after them, the same order the other
        // builders use.
        buildBaseEventFromConfigSettings(eventMap);
        // The ad name is stored as given; nothing here checks it for null.
        eventMap.put("wt.a_an", eventAdName);
        // A click event reports a fixed count of "1" under wt.a_ac.
        eventMap.put("wt.a_ac", "1");

        return eventMap;
    }

    /**
     * @param eventAdName   - the name of the advertisement.
     * @param customParams  - ORAEventData params
     * @return              - contains all event details in its variables
     */
    static ORAEventMap buildAdClickEvent(String eventAdName, Map<String, String> customParams) {
        // Without an ORAEventMeta the five-argument constructor is used, and the path is always
        // "/ad/click" because no meta can override it.
        ORAEventMap eventMap = new ORAEventMap("/ad/click",
                "adclick",
                "1",
                "adclick",
                customParams);

        buildBaseEventFromConfigSettings(eventMap);
        eventMap.put("wt.a_an", eventAdName);
        eventMap.put("wt.a_ac", "1");

        return eventMap;
    }

    static ORAEventMap buildAdImpressionEvent(ORAEventMeta eventMeta,
                                              String[] eventAdArray) {
        // A null path in the returned meta falls back to "/ad/impression" through valueOrElse.
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /** Put Ad impression event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/ad/impression"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "adimpression",
                "60",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        // With a null array the map is still returned, but it has neither wt.a_an nor wt.a_ai.
        if (eventAdArray != null) {
            // All ad names go into one value, so {"top","side"} becomes "top;side".
            String adParam = TextUtils.join(";", eventAdArray);
            eventMap.put("wt.a_an", adParam);
            // ORAUtils.repeat is asked for "1" once per ad, with the same ';' separator, so the
            // wt.a_ai value has one position for each name in wt.a_an.
            eventMap.put("wt.a_ai", ORAUtils.repeat("1", eventAdArray.length, ';'));
        }

        return eventMap;
    }

    /**
     * @param eventAdArray  - an array of advertisement names.
     * @param customParams  - ORAEventData params
     * @return              - contains all event details in its variables
     */
    static ORAEventMap buildAdImpressionEvent(String[] eventAdArray, Map<String, String> customParams) {
        // Meta-less variant with the fixed path "/ad/impression"; the ad keys below follow the
        // same null rule as the meta variant.
        ORAEventMap eventMap = new ORAEventMap("/ad/impression", "adimpression", "61",
                "adimpression", customParams);

        buildBaseEventFromConfigSettings(eventMap);
        if (eventAdArray != null) {
            String adParam = TextUtils.join(";", eventAdArray);
            eventMap.put("wt.a_an", adParam);
            eventMap.put("wt.a_ai", ORAUtils.repeat("1", eventAdArray.length, ';'));
        }

        return eventMap;
    }

    static ORAEventMap buildConversionEvent(ORAEventMeta eventMeta,
                                            String conversionGoalName,
                                            String conversionGoalId) {
        // If the meta has no path, the event goes to "/conversion".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /** Put Conversion event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/conversion"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "conversion",
                "0",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        // Goal name and goal id are copied unchecked, so either may be null in the map.
        eventMap.put("wt.cg_n", conversionGoalName);
        eventMap.put("wt.conv", conversionGoalId);
        /** Conversion category is always "1" */
        eventMap.put("wt.si_cs", "1");

        return eventMap;
    }

    /**
     * @param conversionGoalId  - the identification code for the conversion goal.
     * @param customParams      - ORAEventData params
     * @return                  - contains all event details in its variables
     */
    static ORAEventMap buildConversionEvent(String conversionGoalId,
                                            Map<String, String> customParams) {
        // Meta-less conversion event. It has no goal-name parameter, so only wt.conv and wt.si_cs
        // are added after the config keys.
        ORAEventMap eventMap = new ORAEventMap("/conversion", "conversion",
                "60", "conversion", customParams);

        buildBaseEventFromConfigSettings(eventMap);
        eventMap.put("wt.conv", conversionGoalId);
        /** Conversion category is always "1" */
        eventMap.put("wt.si_cs", "1");

        return eventMap;
    }

    static ORAEventMap buildMediaEvent(ORAEventMeta eventMeta,
                                       String conversionGoalName,
                                       ORAEventMedia eventMedia) {
        // If the meta has no path, the media event uses "/media".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /** Put Media event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/media"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "media",
                "60",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        eventMap.put("wt.cg_n", conversionGoalName);
        // eventMedia is dereferenced for all three clip fields, so callers must pass a non-null
        // object.
        eventMap.put("wt.clip_ev", eventMedia.getMediaEventType());
        eventMap.put("wt.clip_n", eventMedia.getMediaName());
        eventMap.put("wt.clip_t", eventMedia.getMediaType());

        return eventMap;
    }

    /**
     * @param clipName       - the name of the media clip.
     * @param clipType       - the type of the media.
     * @param clipEventType  - media event type.
     * @param customParams   - ORAEventData params
     * @return               - contains all event details in its variables
     */
    static ORAEventMap buildMediaEvent(String clipName,
                                       String clipType,
                                       String clipEventType,
                                       Map<String, String> customParams) {
        // Meta-less media event. It puts only the three clip keys given as arguments and does not
        // call buildBaseEventFromConfigSettings, so no IP-mask or extra-param keys are added.
        ORAEventMap eventMap = new ORAEventMap("/media", "media", "60", "mediaEvent", customParams);

        eventMap.put("wt.clip_n", clipName);
        eventMap.put("wt.clip_t", clipType);
        eventMap.put("wt.clip_ev", clipEventType);

        return eventMap;
    }

    static ORAEventMap buildProductEvent(ORAEventMeta eventMeta,
                                         String eventGoalName,
                                         ORAProductMeta productMeta) {
        // If the meta has no path, the map uses "/product".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /** Put Product event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/product"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "product",
                "0",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        // Config keys are added before validation, so on a validation failure the whole map, these
        // keys included, is discarded and null is returned.
        buildBaseEventFromConfigSettings(eventMap);
        String[] prodId = productMeta.getProductId();
        String[] prodSku = productMeta.getProductSku();

        // At least one identifier array is required; without ids or SKUs there is no map to
        // return.
        if (prodId == null && prodSku == null) {
            ORALogger.e(TAG, SKU_ERROR_MSG);
            return null;
        }

        String[] unitsParam = productMeta.getProductUnit();
        String[] prodName = productMeta.getProductName();
        String[] prodCategory = productMeta.getProductCategory();
        String[] prodBrand = productMeta.getProductBrand();

        // params gathers every array that will be sent, so their element positions can be checked
        // against each other. The units array is always added, while the others are added only
        // when present.
        List<String[]> params = new ArrayList<>();
        params.add(unitsParam);

        // Each optional array is both queued for the correlation check and joined into its key.
        // The key is therefore already in the map even if the check later rejects the event.
        if (prodId != null) {
            params.add(prodId);
            eventMap.put("wt.pn_id", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodId));
        }

        if (prodSku != null) {
            params.add(prodSku);
            eventMap.put("wt.pn_sku", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodSku));
        }

        // Subtotals are sent and checked for every product type except view ("v"). A view event
        // never carries wt.tx_s, and its subtotal array is left out of the correlation check.
        if (!productMeta.getType().equals(ProductTypes.PRODUCT_TYPE_VIEW.getType())) {
            String[] subTotalParams = productMeta.getProductSubTotal();
            params.add(subTotalParams);
            eventMap.put("wt.tx_s", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, subTotalParams));
        }

        if (prodName != null) {
            params.add(prodName);
            eventMap.put("ora.product_name", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodName));
        }

        if (prodCategory != null) {
            params.add(prodCategory);
            eventMap.put("ora.product_category", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodCategory));
        }

        if (prodBrand != null) {
            params.add(prodBrand);
            eventMap.put("ora.product_brand", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodBrand));
        }

        // ORAUtils.areArraysCorrelated judges all arrays gathered in params together. A failure
        // logs the list of parameter names and returns null, discarding the partly filled map.
        if (!ORAUtils.areArraysCorrelated(params.toArray())) {
            logCorrelationErrorMessage();
            return null;
        }

        // The one-letter code from ProductTypes, for example "a" for an add, is what identifies
        // the kind of product event.
        eventMap.put("wt.tx_e", productMeta.getType());
        eventMap.put("wt.cg_n", eventGoalName);
        // Units are joined last, only after the arrays passed validation; units {"2","1"} become
        // "2;1".
        eventMap.put("wt.tx_u", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, unitsParam));

        return eventMap;
    }

    /**
     * Maps each product event kind to the one-letter code sent under wt.tx_e.
     */
    enum ProductTypes {
        PRODUCT_TYPE_PURCHASE("p"),
        PRODUCT_TYPE_ADD("a"),
        PRODUCT_TYPE_REMOVE("r"),
        PRODUCT_TYPE_VIEW("v");

        /**
         * The one-letter code that getType returns.
         */
        private String str;

        ProductTypes(String str) {
            this.str = str;
        }

        public String getType() {
            return str;
        }

        /**
         * Only "a", "r" and "v" pass. "p" is rejected up front, so the ORAProduct builder cannot
         * build purchases; the cart builders set "p" themselves. Any other string falls through
         * the loop to false, and a null argument fails at the first equals call.
         */
        static boolean contains(String productEventType) {
            if (productEventType
                    .equals(ProductTypes.PRODUCT_TYPE_PURCHASE.getType())) {
                return false;
            }

            for (ProductTypes productType : ProductTypes.values()) {
                if (productType.getType().equals(productEventType)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * @param oraProduct    - contains information about a product
     * @param customParams  - ORAEventData params
     * @return              - contains all event details in its variables
     */
    public static ORAEventMap buildProductEvent(ORAProduct oraProduct, Map<String, String> customParams) {
        // Purchase and unknown types stop here with an error log and a null result, before any map
        // is created.
        if (!ProductTypes.contains(oraProduct.getType())) {
            ORALogger.e(TAG, "ORADataCollector: Invalid product event type " + oraProduct.getType());
            return null;
        }

        // The same id-or-SKU rule as the array-based builders, applied to the single product.
        if (oraProduct.getId() == null && oraProduct.getSku() == null) {
            ORALogger.e(TAG, SKU_ERROR_MSG);
            return null;
        }

        // Fixed "/product" path; this variant takes no ORAEventMeta, so nothing can override it.
        ORAEventMap eventMap = new ORAEventMap("/product",
                "product",
                "60",
                "product",
                customParams);

        // Only the product fields are added here; this variant does not call
        // buildBaseEventFromConfigSettings.
        buildBaseProductEvent(oraProduct, eventMap);
        return eventMap;
    }

    /**
     * Fill eventMap with base ORAProduct internal parameters
     * @param product   - contains information about a product
     * @param eventMap  - contains all event details in its variables
     */
    private static void buildBaseProductEvent(ORAProduct product, ORAEventMap eventMap) {
        // A single product needs no joining, so each value is put as it stands.
        eventMap.put("wt.pn_id",
                product.getId());
        eventMap.put("wt.pn_sku",
                product.getSku());
        // A subtotal of exactly 0 is passed as null instead of "0"; any other value is turned into
        // text with String.valueOf.
        eventMap.put("wt.tx_s",
                (product.getSubTotal() == 0) ? null : String.valueOf(product.getSubTotal()));
        eventMap.put("ora.product_name",
                product.getName());
        eventMap.put("ora.product_category",
                product.getCategory());
        eventMap.put("ora.product_brand",
                product.getBrand());
        eventMap.put("wt.tx_e",
                product.getType());
        // Units are always converted to text, so a product with 0 units still yields a value.
        eventMap.put("wt.tx_u",
                String.valueOf(product.getUnits()));
    }

    static ORAEventMap buildCartTransactionEvent(ORAEventMeta eventMeta,
                                                 String conversionGoalName,
                                                 ORAProductMeta productMeta,
                                                 String invoiceNumber) {
        // If the meta has no path, the transaction uses "/cart/transaction".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /** Put Conversion transaction event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/cart/transaction"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "transaction",
                "0",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        // Config keys are put before validation and are discarded with the map when a later check
        // fails.
        buildBaseEventFromConfigSettings(eventMap);
        String[] prodId = productMeta.getProductId();
        String[] prodSku = productMeta.getProductSku();

        // Same rule as buildProductEvent: without ids and SKUs no transaction is built.
        if (prodId == null && prodSku == null) {
            ORALogger.e(TAG, SKU_ERROR_MSG);
            return null;
        }

        String[] subTotalParams = productMeta.getProductSubTotal();
        String[] unitsParam = productMeta.getProductUnit();
        String[] prodName = productMeta.getProductName();
        String[] prodCategory = productMeta.getProductCategory();
        String[] prodBrand = productMeta.getProductBrand();

        List<String[]> params = new ArrayList<>();
        // Units and subtotals are always part of the correlation check here, whatever the product
        // type, unlike buildProductEvent.
        params.add(unitsParam);
        params.add(subTotalParams);

        if (prodId != null) {
            params.add(prodId);
            eventMap.put("wt.pn_id", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodId));
        }

        if (prodSku != null) {
            params.add(prodSku);
            eventMap.put("wt.pn_sku", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodSku));
        }

        if (prodName != null) {
            params.add(prodName);
            eventMap.put("ora.product_name", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodName));
        }

        if (prodCategory != null) {
            params.add(prodCategory);
            eventMap.put("ora.product_category", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodCategory));
        }

        if (prodBrand != null) {
            params.add(prodBrand);
            eventMap.put("ora.product_brand", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodBrand));
        }

        // The check runs after the optional keys were put, so a failure discards a partly filled
        // map.
        if (!ORAUtils.areArraysCorrelated(params.toArray())) {
            logCorrelationErrorMessage();
            return null;
        }

        // There is no null guard before this check, so a null invoice number gets whatever result
        // isAlphanumeric gives for null. buildCartEvent, by contrast, skips the check for null.
        if (!ORAUtils.isAlphanumeric(invoiceNumber)) {
            ORALogger.e(TAG, "Invoice Number parameter is not alphanumeric");
            return null;
        }

        eventMap.put("wt.cg_n", conversionGoalName);
        // A transaction is always recorded as a purchase, whatever type the product meta carries.
        eventMap.put("wt.tx_e", ProductTypes.PRODUCT_TYPE_PURCHASE.getType());
        eventMap.put("wt.tx_i", invoiceNumber);

        // The formatters are created per call rather than shared, because SimpleDateFormat
        // instances are not thread-safe. Locale.ENGLISH keeps the digits independent of the device
        // locale.
        SimpleDateFormat txIdFormat = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
        SimpleDateFormat txItFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        // One Date feeds both fields, so the date and the time describe the same instant. The
        // formatting uses the device's default time zone.
        Date date = new Date();
        eventMap.put("wt.tx_id", txIdFormat.format(date));
        eventMap.put("wt.tx_it", txItFormat.format(date));
        // Subtotals and units are joined only here, after validation; subtotals {"10","5"} become
        // "10;5".
        eventMap.put("wt.tx_s", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, subTotalParams));
        eventMap.put("wt.tx_u", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, unitsParam));

        return eventMap;
    }

    /**
     * @param productList  - a list of product objects
     * @param invoiceNumber - the identification code of the invoice.
     * @param customParams - ORAEventData params
     * @return - contains all event details in its variables
     */
    static ORAEventMap buildCartEvent(List<ORAProduct> productList,
                                      String invoiceNumber,
                                      Map<String, String> customParams) {
        // A null list is rejected before anything else; no map is created.
        if (productList == null) {
            ORALogger.e(TAG, "ORAProduct list must not be null");
            return null;
        }

        ORAEventMap eventMap = new ORAEventMap("/cart/transaction",
                "transaction",
                "60",
                "cartEvent",
                customParams);
        // Config keys are added before validation, as in the other product builders.
        buildBaseEventFromConfigSettings(eventMap);

        // Each getter walks the whole list and adds one entry per product, including null ones, so
        // every list built here has the size of productList.
        List<String> prodIdList = getProductIds(productList);
        List<String> prodSkuList = getProductSkus(productList);

        if (prodIdList.isEmpty() && prodSkuList.isEmpty()) {
            ORALogger.e(TAG, SKU_ERROR_MSG);
            return null;
        }

        // Subtotals and units are converted to text for each product, so these lists are never
        // shorter than the identifier lists.
        List<String> subTotalParams = getProductSubTotal(productList);
        List<String> unitsParam = getProductUnits(productList);
        List<String> prodNameList = getProductNames(productList);
        List<String> prodCategoryList = getProductCategories(productList);
        List<String> prodBrandList = getProductBrands(productList);

        // List.toArray yields Object[], so this list holds Object[] rather than String[] as in the
        // array-based builders.
        List<Object[]> params = new ArrayList<>();
        params.add(unitsParam.toArray());
        params.add(subTotalParams.toArray());

        // Only non-empty lists are joined and queued for the correlation check, mirroring the null
        // checks of the array-based builders.
        if (!prodIdList.isEmpty()) {
            params.add(prodIdList.toArray());
            eventMap.put("wt.pn_id", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodIdList));
        }

        if (!prodSkuList.isEmpty()) {
            params.add(prodSkuList.toArray());
            eventMap.put("wt.pn_sku", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodSkuList));
        }

        if (!prodNameList.isEmpty()) {
            params.add(prodNameList.toArray());
            eventMap.put("ora.product_name", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodNameList));
        }

        if (!prodCategoryList.isEmpty()) {
            params.add(prodCategoryList.toArray());
            eventMap.put("ora.product_category", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodCategoryList));
        }

        if (!prodBrandList.isEmpty()) {
            params.add(prodBrandList.toArray());
            eventMap.put("ora.product_brand", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, prodBrandList));
        }

        // A failed check logs the parameter names and returns null, dropping the keys already put.
        if (!ORAUtils.areArraysCorrelated(params.toArray())) {
            logCorrelationErrorMessage();
            return null;
        }

        // A null invoice number skips the alphanumeric check, and wt.tx_i is then put as null. A
        // non-null value must pass the check.
        if (invoiceNumber != null && !ORAUtils.isAlphanumeric(invoiceNumber)) {
            ORALogger.e(TAG, "Invoice Number parameter is not alphanumeric");
            return null;
        }

        // Cart events are always sent as purchases ("p").
        eventMap.put("wt.tx_e", ProductTypes.PRODUCT_TYPE_PURCHASE.getType());
        eventMap.put("wt.tx_i", invoiceNumber);

        // Fresh formatters per call, for the same thread-safety and locale reasons as in
        // buildCartTransactionEvent.
        SimpleDateFormat txIdFormat = new SimpleDateFormat("MM/dd/yy", Locale.ENGLISH);
        SimpleDateFormat txItFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        // One timestamp feeds both the date and the time fields.
        Date date = new Date();

        eventMap.put("wt.tx_id", txIdFormat.format(date));
        eventMap.put("wt.tx_it", txItFormat.format(date));
        // TextUtils.join also accepts an Iterable, so the lists are joined directly; subtotals
        // "10" and "5" give "10;5".
        eventMap.put("wt.tx_s", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, subTotalParams));
        eventMap.put("wt.tx_u", TextUtils.join(PRODUCT_PARAM_ARRAY_DELIMITER, unitsParam));

        return eventMap;
    }

    /**
     * Collects one brand per product in list order, nulls included, so positions line up with the
     * other per-product lists.
     */
    private static List<String> getProductBrands(List<ORAProduct> productList) {
        List<String> prodBrands = new ArrayList<>();
        for (ORAProduct product : productList) {
            prodBrands.add(product.getBrand());
        }

        return prodBrands;
    }

    /**
     * One category per product, nulls kept, in the same order as the list.
     */
    private static List<String> getProductCategories(List<ORAProduct> productList) {
        List<String> prodCategories = new ArrayList<>();
        for (ORAProduct product : productList) {
            prodCategories.add(product.getCategory());
        }

        return prodCategories;
    }

    /**
     * One name per product, nulls kept, in list order.
     */
    private static List<String> getProductNames(List<ORAProduct> productList) {
        List<String> prodNames = new ArrayList<>();
        for (ORAProduct product : productList) {
            prodNames.add(product.getName());
        }

        return prodNames;
    }

    /**
     * One id per product, nulls kept, so the result is empty only when productList is empty.
     */
    private static List<String> getProductIds(List<ORAProduct> productList) {
        List<String> prodIdList = new ArrayList<>();
        for (ORAProduct product : productList) {
            prodIdList.add(product.getId());
        }

        return prodIdList;
    }

    /**
     * One SKU per product, nulls kept, in list order.
     */
    private static List<String> getProductSkus(List<ORAProduct> productList) {
        List<String> prodSkuList = new ArrayList<>();
        for (ORAProduct product : productList) {
            prodSkuList.add(product.getSku());
        }

        return prodSkuList;
    }

    /**
     * Each subtotal becomes text through String.valueOf, so no entry is null and the list always
     * has one value per product.
     */
    private static List<String> getProductSubTotal(List<ORAProduct> productList) {
        List<String> subTotalList = new ArrayList<>();
        for (ORAProduct product : productList) {
            subTotalList.add(String.valueOf(product.getSubTotal()));
        }

        return subTotalList;
    }

    /**
     * Units become text through String.valueOf, one per product, with no nulls.
     */
    private static List<String> getProductUnits(List<ORAProduct> productList) {
        List<String> prodUnitsList = new ArrayList<>();
        for (ORAProduct product : productList) {
            prodUnitsList.add(String.valueOf(product.getUnits()));
        }

        return prodUnitsList;
    }

    static ORAEventMap buildContentViewEvent(String contentName, String contentId,
                                             ORAEventMeta eventMeta, String contentGroupName) {
        // If the meta has no path, the event uses "/content/view".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /** Put Content View event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/content/view"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "content",
                "61",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        // The group name goes under wt.cg_n, while the content title and id go under ora.content_*
        // keys.
        eventMap.put("wt.cg_n", contentGroupName);
        eventMap.put("ora.content_name", contentName);
        eventMap.put("ora.content_id", contentId);

        return eventMap;
    }

    /**
     * @param contentName  - the title of the content being viewed.
     * @param contentId    - the identification code of the content being viewed.
     * @param customParams - ORAEventData params
     * @return - contains all event details in its variables
     */
    static ORAEventMap buildContentViewEvent(String contentName, String contentId,
                                             Map<String, String> customParams) {
        // The meta-less variant passes null descriptions to the seven-argument constructor. It
        // reports the content under the generic ora.element_* keys, with ora.element_type set to
        // "content", instead of ora.content_*.
        ORAEventMap eventMap = new ORAEventMap("/content/view", null, null,
                "content", "61", "contentView", customParams);

        buildBaseEventFromConfigSettings(eventMap);
        eventMap.put("ora.element_name", contentName);
        eventMap.put("ora.element_id", contentId);
        eventMap.put("ora.element_type", "content");

        return eventMap;
    }

    static ORAEventMap buildSearchEvent(ORAEventMeta eventMeta,
                                        String searchText,
                                        String searchResultNumber) {
        // If the meta has no path, the event uses "/search".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /* Put Search event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/search"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "search",
                "0",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);

        eventMap.put("wt.oss", searchText);
        // The result count arrives as a String and is stored unparsed.
        eventMap.put("wt.oss_r", searchResultNumber);

        return eventMap;
    }

    /**
     * @param elementSearchKey   - the keywords searched for.
     * @param elementSearchCount - the number of search results.
     * @param customParams       - ORAEventData params
     * @return                   - contains all event details in its variables
     */
    static ORAEventMap buildSearchEvent(String elementSearchKey, int elementSearchCount,
                                        Map<String, String> customParams) {
        // Meta-less search event with the fixed path "/search".
        ORAEventMap eventMap = new ORAEventMap("/search", "search", "60", "search", customParams);

        buildBaseEventFromConfigSettings(eventMap);
        eventMap.put("wt.oss", elementSearchKey);
        // The int count is turned into text, so 42 results become "42".
        eventMap.put("wt.oss_r", String.valueOf(elementSearchCount));

        return eventMap;
    }

    static ORAEventMap buildButtonClickEvent(String buttonName,
                                             String buttonId,
                                             ORAEventMeta eventMeta) {
        // If the meta has no path, the event uses "/button".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        /* Put Button click event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(
                valueOrElse(eventMeta.getEventPath(), "/button"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "button", "1",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);

        // Button name and id go under ora.button_* keys in this variant.
        eventMap.put("ora.button_name", buttonName);
        eventMap.put("ora.button_id", buttonId);

        return eventMap;
    }

    static ORAEventMap buildButtonClickEvent(String elementName, String elementId,
                                             Map<String, String> customParams) {
        // Meta-less button event. Its path is "/button/tap", its descriptions are null, and the
        // button is reported through ora.element_* keys with ora.element_type set to "button".
        ORAEventMap eventMap = new ORAEventMap("/button/tap", null, null,
                "button", "1", "buttonTap", customParams);
        buildBaseEventFromConfigSettings(eventMap);

        eventMap.put("ora.element_name", elementName);
        eventMap.put("ora.element_id", elementId);
        eventMap.put("ora.element_type", "button");

        return eventMap;
    }

    static ORAEventMap buildCustomEvent(String eventName,
                                        ORAEventMeta eventMeta) {
        // If the meta has no path, the event uses "/custom".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);

        /* Put Custom event data to the event map */
        ORAEventMap eventMap = new ORAEventMap(
                valueOrElse(eventMeta.getEventPath(), "/custom"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "custom",
                "0",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        // The caller's event name is the only key added beyond the config keys and the meta's
        // custom params.
        eventMap.put("ora.event_name", eventName);

        return eventMap;
    }

    static ORAEventMap buildDragAndDropEvent(ORAEventMeta eventMeta) {
        // If the meta has no path, the event uses "/application/drag_and_drop".
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap(valueOrElse(eventMeta.getEventPath(), "/application/drag_and_drop"),
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "drag_and_drop",
                "61",
                eventMeta.getEventType(),
                eventMeta.getCustomParams());

        // No keys are added after the config keys; the event carries only what the constructor and
        // the config supply.
        buildBaseEventFromConfigSettings(eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoLoadEvent(ORAEventMeta eventMeta,
                                           ORAVideoMeta videoMeta) {
        // Video builders always use their own fixed path, so any path on the meta is ignored.
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        // This six-argument constructor takes no event type from the meta, unlike the constructors
        // used by the non-video meta builders.
        ORAEventMap eventMap = new ORAEventMap("/video/load",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_load",
                "41",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        // A load event carries only the static clip fields, with no playback position.
        buildBaseVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoLoadMetaEvent(ORAEventMeta eventMeta,
                                               ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/load_meta",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_load_meta",
                "41",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        // Like the load event, load_meta sends only the static clip fields.
        buildBaseVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoPlayEvent(ORAEventMeta eventMeta,
                                           ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/play",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_play",
                "40",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        buildBaseVideoEvent(videoMeta, eventMap);
        // Play events add the current percentage and position after the static clip fields.
        buildDynamicVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoResumeEvent(ORAEventMeta eventMeta,
                                             ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/resume",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_resume",
                "40",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        buildBaseVideoEvent(videoMeta, eventMap);
        // Resume events carry the same static and position fields as play.
        buildDynamicVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoPauseEvent(ORAEventMeta eventMeta,
                                            ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/pause",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_pause",
                "40",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        buildBaseVideoEvent(videoMeta, eventMap);
        // Pause events record where playback stopped, through the dynamic fields.
        buildDynamicVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoSeekEvent(ORAEventMeta eventMeta,
                                           ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/seek",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_seek",
                "40",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        buildBaseVideoEvent(videoMeta, eventMap);
        // Seek events include the position reached through the dynamic fields.
        buildDynamicVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoVolumeChangeEvent(ORAEventMeta eventMeta,
                                                   ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/volume_change",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_volume_change",
                "40",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        buildBaseVideoEvent(videoMeta, eventMap);
        // Volume changes carry the position as well as wt.clip_vol from the base fields.
        buildDynamicVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoCompletionEvent(ORAEventMeta eventMeta,
                                                 ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/completion",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_completion",
                "41",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        // A completion event sends only the static clip fields, without position data.
        buildBaseVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoQuartileEvent(ORAEventMeta eventMeta,
                                               ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/quartile",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_quartile",
                "40",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        buildBaseVideoEvent(videoMeta, eventMap);
        // Quartile events carry the percentage and position through the dynamic fields.
        buildDynamicVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoBeaconEvent(ORAEventMeta eventMeta,
                                             ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/beacon",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_beacon",
                "40",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        buildBaseVideoEvent(videoMeta, eventMap);
        // Beacon events carry the current percentage and position through the dynamic fields.
        buildDynamicVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    static ORAEventMap buildVideoErrorEvent(ORAEventMeta eventMeta,
                                            ORAVideoMeta videoMeta) {
        eventMeta = ORABaseEventBuilder.checkAndInitEventMeta(eventMeta);
        ORAEventMap eventMap = new ORAEventMap("/video/error",
                eventMeta.getEventDescription(),
                eventMeta.getEventDescription(),
                "clip_error",
                "40",
                eventMeta.getCustomParams());

        buildBaseEventFromConfigSettings(eventMap);
        // The clip type is sent as the error value under wt.clip_err. buildBaseVideoEvent then
        // puts the same getter's value under wt.clip_ev as well.
        eventMap.put("wt.clip_err", videoMeta.getClipType());
        buildBaseVideoEvent(videoMeta, eventMap);
        return eventMap;
    }

    /**
     * Adds the keys every configured event shares. It returns early without changes when sConfig
     * is null.
     */
    private static void buildBaseEventFromConfigSettings(ORAEventMap eventMap) {
        if (ORAEventBuilder.sConfig == null) {
            return;
        }
            // Once a config is set, this key's value is dereferenced by toString, so it must be
            // present.
            Object maskIp = ORAEventBuilder.sConfig.getConfigValue("ora_dc_mask_ip_enabled");
            // Boolean.parseBoolean accepts only "true", ignoring case; any other text leaves
            // dcsipa out.
            if (Boolean.parseBoolean(maskIp.toString())) {
                eventMap.put("dcsipa", "1");
            }

            // The stored value is cast to HashMap<String, String>, so a value of another type
            // throws ClassCastException here.
            HashMap<String, String> extraParams = (HashMap<String, String>)ORAEventBuilder.sConfig.getConfigValue("ora_dc_extra_params");
            if (extraParams == null || extraParams.isEmpty()) {
                return;
            }
            // All extra pairs are copied in before the caller adds its own event keys.
            eventMap.putAll(extraParams);
    }

    /**
     * Puts the static clip description shared by all video events, taken from one ORAVideoMeta
     * that must not be null.
     */
    private static void buildBaseVideoEvent(ORAVideoMeta videoMeta,
                                            ORAEventMap eventMap) {
        // The clip name is sent as wt.clip_id, and it also serves as the fallback for wt.clip_n
        // below.
        eventMap.put("wt.clip_id",      videoMeta.getClipName());
        // The clip type is sent under wt.clip_ev, the same key the media builders use for the
        // event type.
        eventMap.put("wt.clip_ev",      videoMeta.getClipType());
        eventMap.put("wt.clip_duration",videoMeta.getClipDurationInSeconds());
        eventMap.put("wt.clip_duration_min", videoMeta.getClipDurationInMinutes());
        eventMap.put("wt.clip_ct",      videoMeta.getClipExtension());
        eventMap.put("wt.clip_provider",videoMeta.getClipProvider());
        eventMap.put("wt.clip_vol",     videoMeta.getClipVolume());
        eventMap.put("wt.clip_player_res",videoMeta.getPlayerResolution());
        eventMap.put("wt.clip_res",     videoMeta.getClipResolution());
        eventMap.put("wt.clip_duration_n",videoMeta.getClipDurationBasedOnBins());
        eventMap.put("wt.clip_mode",    videoMeta.getClipScreenMode());
        eventMap.put("wt.clip_src",     videoMeta.getClipSource());
        // The title is used when set; a null title falls back to the clip name.
        eventMap.put("wt.clip_n",       valueOrElse(videoMeta.getClipTitle(), videoMeta.getClipName()));
    }

    /**
     * Puts the playback-position fields, which only the play, resume, pause, seek, volume,
     * quartile and beacon builders request.
     */
    private static void buildDynamicVideoEvent(ORAVideoMeta videoMeta,
                                               ORAEventMap eventMap) {
        eventMap.put("wt.clip_perc", videoMeta.getClipPercentage());
        eventMap.put("wt.clip_secs", videoMeta.getClipCurrentDurationInSeconds());
        eventMap.put("wt.clip_mins", videoMeta.getClipCurrentDurationInMinutes());
    }

    /**
     * Shared by every builder whose per-product arrays fail the correlation check; it names all
     * parameters that take part.
     */
    private static void logCorrelationErrorMessage() {
        ORALogger.e(TAG, "wt.pn_sku, wt.pn_id, wt.tx_s, wt.tx_u, ora.product_name, ora.product_category, ora.product_brand parameters are not correlated");
    }

    /**
     * Only null triggers the default: valueOrElse(null, "/search") gives "/search", while
     * valueOrElse("/shop", "/search") gives "/shop".
     */
    private static String valueOrElse(String value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value;
    }
}
