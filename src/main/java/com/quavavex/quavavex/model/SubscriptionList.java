/*
 * Groups subscription products into a two-level grid, minutes per day then days per week, and
 * picks out the product matching the user's current plan. The constructor fills both the grid and
 * currentSubscription in one pass. The option and position methods then read the sorted keys, so
 * the indexes they return line up with the ascending option arrays.
 */
package com.quavavex.quavavex.model;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SubscriptionList {

    private final List<Product> products;

    private Product currentSubscription = null;

    /**
     * Outer key is minutes per day, inner key days per week; TreeMap keeps both ascending, and a
     * later product with the same pair replaces the earlier one.
     */
    private final SortedMap<Integer, SortedMap<Integer, Product>> productsByMinutesPerDay;

    public SubscriptionList(List<Product> products, User user) {
        this.products = products;
        this.productsByMinutesPerDay = new TreeMap<>();
        for (Product product : products) {
            if (!productsByMinutesPerDay.containsKey(product.getMinutesPerDay())) {
                productsByMinutesPerDay.put(product.getMinutesPerDay(), new TreeMap<Integer, Product>());
            }
            productsByMinutesPerDay.get(product.getMinutesPerDay()).put(product.getDaysPerWeek(), product);

            // If several products match, the last one in list order is kept.
            if (isCurrentSubscription(product, user)) {
                currentSubscription = product;
            }
        }
    }

    /**
     * Requires minutesPerDay to be a known key; otherwise the outer get returns null and the inner
     * call throws.
     */
    public Product getProduct(int minutesPerDay, int daysPerWeek) {
        return productsByMinutesPerDay.get(minutesPerDay).get(daysPerWeek);
    }
    public int[] getMinutesPerDayOptions() {
        Integer[] arr = new Integer[productsByMinutesPerDay.size()];
        arr = productsByMinutesPerDay.keySet().toArray(arr);
        return Ints.toArray(Arrays.asList(arr));
    }
    public int[] getDaysPerWeekOptions(int minutesPerDay) {
        Integer[] arr = new Integer[productsByMinutesPerDay.get(minutesPerDay).size()];
        arr = productsByMinutesPerDay.get(minutesPerDay).keySet().toArray(arr);
        return Ints.toArray(Arrays.asList(arr));
    }
    public Product getCurrentSubscription() {
        return currentSubscription;
    }
    /**
     * With no current subscription it aims at 30 minutes, and a value not among the options falls
     * back to index 0. Example: options {15, 30, 60} and no subscription give index 1.
     */
    public int getCurrentMinutesPosition() {
        int minutesPerDay = 30;
        if (currentSubscription != null) {
            minutesPerDay = currentSubscription.getMinutesPerDay();
        }
        int index = Ints.asList(getMinutesPerDayOptions()).indexOf(minutesPerDay);
        if (index == -1) {
            index = 0;
        }
        return index;
    }
    public int getCurrentDaysPosition() {
        int minutesPerDay = 30;
        int daysPerWeek = 7;
        if (currentSubscription != null) {
            minutesPerDay = currentSubscription.getMinutesPerDay();
            daysPerWeek = currentSubscription.getDaysPerWeek();
        }
        // The minutes value must be an outer key here, since getDaysPerWeekOptions looks it up
        // directly.
        int index = Ints.asList(getDaysPerWeekOptions(minutesPerDay)).indexOf(daysPerWeek);
        if (index == -1) {
            index = 0;
        }
        return index;
    }

    public static boolean isCurrentSubscription(Product product, User user) {
        return user.getPlanType() == User.PLAN_TYPE_UNLIMITED && product.isUnlimited()
                || (user.getPlanType() == User.PLAN_TYPE_DAILY && product.isDailyPlan() && user.getPlanMinutesPerDay() == product.getMinutesPerDay())
                || (user.getPlanType() == User.PLAN_TYPE_PER_WEEK && product.isPerWeekPlan() && user.getPlanMinutesPerDay() == product.getMinutesPerDay() && user.getPlanPerWeek() == product.getDaysPerWeek());
    }

}
