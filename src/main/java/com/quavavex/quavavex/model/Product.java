/*
 * Reads a product's plan details out of a loosely typed info map and turns its string codes into
 * enums. Nothing in the class assigns its fields, so every value comes from whatever builds the
 * object. SubscriptionList indexes products by the minutes-per-day and days-per-week pair returned
 * here.
 */
package com.quavavex.quavavex.model;

import com.google.common.base.Strings;

import java.util.Currency;
import java.util.Map;

public class Product {

    public enum ProductType {
        UNKNOWN,
        MINUTES,
        DAILY,
        PER_WEEK,
        UNLIMITED
    }
    public enum PurchaseType {
        UNKNOWN,
        CONSUMABLE,
        SUBSCRIPTION
    }

    private String displayPrice;

    private Map<String, Object> productInfo;
    private float floatPrice;
    private String currency;
    private String description;
    private int price;
    private String purchaseType;

    private Map<String, Object> originalProduct;

    /**
     * Going through Number accepts any numeric box, so a stored 30.0 yields 30; a missing key
     * gives null and the unboxing call throws.
     */
    public int getMinutes() {
        return ((Number)productInfo.get("minutes")).intValue();
    }

    public float getFloatPrice() {
        return floatPrice;
    }

    public int getPrice() {
        return price;
    }

    /**
     * A null or empty code falls back to USD; any other string must be a valid currency code or
     * Currency.getInstance throws.
     */
    public Currency getCurrency() {
        return Currency.getInstance(Strings.isNullOrEmpty(currency) ? "USD" : currency);
    }

    public ProductType getProductType() {
        // Switching on a null String throws NullPointerException, so the info map needs a type
        // entry; unrecognised values fall through to UNKNOWN.
        switch ((String)productInfo.get("type")) {
            case "minutes":
                return ProductType.MINUTES;
            case "daily":
                return ProductType.DAILY;
            case "perWeek":
                return ProductType.PER_WEEK;
            case "unlimited":
                return ProductType.UNLIMITED;
        }
        return ProductType.UNKNOWN;
    }

    public int getMinutesPerDay() {
        return ((Number)productInfo.get("minutesPerDay")).intValue();
    }

    public int getDaysPerWeek() {
        // An explicit entry wins; otherwise a daily plan counts as 7 days and every other type as
        // 0, e.g. a minutes product without the key gives 0.
        return productInfo.containsKey("daysPerWeek") ? ((Number)productInfo.get("daysPerWeek")).intValue() : isDailyPlan() ? 7 : 0;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public boolean isUnlimited() {
        return getProductType() == ProductType.UNLIMITED;
    }

    public boolean isDailyPlan() {
        return getProductType() == ProductType.DAILY;
    }

    public boolean isPerWeekPlan() {
        return getProductType() == ProductType.PER_WEEK;
    }

    public PurchaseType getPurchaseType() {
        // As with the type switch, a null purchaseType throws instead of returning UNKNOWN.
        switch (purchaseType) {
            case "consumable":
                return PurchaseType.CONSUMABLE;
            case "subscription":
                return PurchaseType.SUBSCRIPTION;
        }
        return PurchaseType.UNKNOWN;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Object> getOriginalProduct(){
        return originalProduct;
    }
}
