/*
 * Plain JUnit tests of Product, User and SubscriptionList, each parsed with Gson from small JSON
 * strings. product() puts the same string in description and productInfo.type. user() fixes userId
 * "u" and appends optional plan fields. The tests cover how type strings map to ProductType, the
 * days-per-week and currency defaults, the minutes and days option lists with the positions
 * preselected in them, and which product counts as the user's current subscription for each plan
 * type.
 */
package com.quavavex.quavavex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Arrays;

/** The product and plan rules that buying minutes rests on (plain JVM). */
public class ProductRulesTest {
    /**
     * One day after class load, so any planUntil or unlimitedUntil set to it still counts as
     * active while the tests run.
     */
    private static final long FUTURE = System.currentTimeMillis() + 24 * 3600000L;

    /**
     * "more" is spliced inside productInfo, so it has to be empty or start with a comma.
     */
    private static Product product(String type, String more) {
        return new Gson().fromJson("{\"description\":\"" + type + "\",\"productInfo\":{\"type\":\"" + type + "\""
                + more + "}}", Product.class);
    }

    private static Product product(String type, int minutesPerDay, int daysPerWeek) {
        return product(type, ",\"minutesPerDay\":" + minutesPerDay + ",\"daysPerWeek\":" + daysPerWeek);
    }

    /**
     * "plan" is spliced after userId, so it has to be empty or start with a comma.
     */
    private static User user(String plan) {
        return new Gson().fromJson("{\"userId\":\"u\"" + plan + "}", User.class);
    }

    @Test
    public void productTypesDaysPerWeekAndCurrency() {
        assertEquals(Product.ProductType.MINUTES, product("minutes", "").getProductType());
        assertEquals(Product.ProductType.DAILY, product("daily", "").getProductType());
        assertEquals(Product.ProductType.PER_WEEK, product("perWeek", "").getProductType());
        assertEquals(Product.ProductType.UNLIMITED, product("unlimited", "").getProductType());
        // A type string it does not recognise maps to UNKNOWN rather than failing.
        assertEquals(Product.ProductType.UNKNOWN, product("gift", "").getProductType());

        assertEquals(3, product("perWeek", ",\"daysPerWeek\":3").getDaysPerWeek());
        // Daily gives 7 days whatever the JSON says; perWeek without the field and unlimited both
        // give 0.
        assertEquals(7, product("daily", "").getDaysPerWeek());
        assertEquals(0, product("perWeek", "").getDaysPerWeek());
        assertEquals(0, product("unlimited", "").getDaysPerWeek());

        // A missing or empty currency falls back to USD.
        assertEquals("USD", product("minutes", "").getCurrency().getCurrencyCode());
        Gson gson = new Gson();
        assertEquals("USD", gson.fromJson("{\"currency\":\"\"}", Product.class).getCurrency().getCurrencyCode());
        assertEquals("EUR", gson.fromJson("{\"currency\":\"EUR\"}", Product.class).getCurrency().getCurrencyCode());
    }

    @Test
    public void subscriptionListOptionsAndCurrentPositions() {
        Product daily60 = product("daily", 60, 7);
        Product week30x5 = product("perWeek", 30, 5);
        Product daily30 = product("daily", 30, 7);
        Product week30x3 = product("perWeek", 30, 3);
        // Minutes options are deduplicated and sorted: {60, 30, 30, 30} gives [30, 60]. Day
        // options for 30 minutes come from the two weekly products and daily30: [3, 5, 7].
        SubscriptionList none = new SubscriptionList(Arrays.asList(daily60, week30x5, daily30, week30x3), user(""));
        assertArrayEquals(new int[]{30, 60}, none.getMinutesPerDayOptions());
        assertArrayEquals(new int[]{3, 5, 7}, none.getDaysPerWeekOptions(30));
        assertArrayEquals(new int[]{7}, none.getDaysPerWeekOptions(60));
        assertSame(week30x5, none.getProduct(30, 5));
        assertNull(none.getCurrentSubscription());
        // With no plan, the defaults are 30 minutes and 7 days, at index 0 of [30, 60] and index 2
        // of [3, 5, 7].
        assertEquals(0, none.getCurrentMinutesPosition()); // 30 minutes
        assertEquals(2, none.getCurrentDaysPosition());    // 7 days

        SubscriptionList perWeek = new SubscriptionList(Arrays.asList(daily60, week30x5, daily30, week30x3),
                user(",\"planType\":\"perWeek\",\"planUntil\":" + FUTURE + ",\"planMinutesPerDay\":30,\"planPerWeek\":5"));
        // A perWeek plan of 30 minutes and 5 days matches week30x5, and 5 sits at index 1 of [3,
        // 5, 7].
        assertSame(week30x5, perWeek.getCurrentSubscription());
        assertEquals(0, perWeek.getCurrentMinutesPosition());
        assertEquals(1, perWeek.getCurrentDaysPosition());

        SubscriptionList daily = new SubscriptionList(Arrays.asList(daily60, week30x5, daily30),
                user(",\"planUntil\":" + FUTURE + ",\"planMinutesPerDay\":60"));
        // With no planType, the plan is matched as daily: 60 minutes picks daily60. The only day
        // option for 60 is 7, so the days position is 0.
        assertSame(daily60, daily.getCurrentSubscription());
        assertEquals(1, daily.getCurrentMinutesPosition());
        assertEquals(0, daily.getCurrentDaysPosition());

        // Without 30 minutes or 7 days among the options, the first option is chosen.
        assertEquals(0, new SubscriptionList(Arrays.asList(product("daily", 45, 7), daily60), user(""))
                .getCurrentMinutesPosition());
        // [45, 60] has no 30 and [3, 5] has no 7, so each position falls back to 0.
        assertEquals(0, new SubscriptionList(Arrays.asList(week30x5, week30x3), user("")).getCurrentDaysPosition());
    }

    @Test
    public void currentSubscriptionPerPlanType() {
        Product unlimited = product("unlimited", 0, 7);
        Product daily30 = product("daily", 30, 7);
        Product daily60 = product("daily", 60, 7);
        Product week30x3 = product("perWeek", 30, 3);
        Product week30x5 = product("perWeek", 30, 5);

        // planUntil 1000 is long past, so no product counts as current.
        User noPlan = user(",\"planMinutesPerDay\":30,\"planUntil\":1000");
        for (Product p : Arrays.asList(unlimited, daily30, week30x3)) {
            assertFalse(SubscriptionList.isCurrentSubscription(p, noPlan));
        }

        // An active unlimitedUntil makes only the unlimited product current, even though daily
        // plan fields are also set.
        User unlimitedUser = user(",\"unlimitedUntil\":" + FUTURE + ",\"planUntil\":" + FUTURE + ",\"planMinutesPerDay\":30");
        assertTrue(SubscriptionList.isCurrentSubscription(unlimited, unlimitedUser));
        assertFalse(SubscriptionList.isCurrentSubscription(daily30, unlimitedUser));

        // With no planType, planPerWeek 3 is ignored: daily30 matches and week30x3 does not.
        User dailyUser = user(",\"planUntil\":" + FUTURE + ",\"planMinutesPerDay\":30,\"planPerWeek\":3");
        assertTrue(SubscriptionList.isCurrentSubscription(daily30, dailyUser));
        assertFalse(SubscriptionList.isCurrentSubscription(daily60, dailyUser));
        assertFalse(SubscriptionList.isCurrentSubscription(week30x3, dailyUser));
        assertFalse(SubscriptionList.isCurrentSubscription(unlimited, dailyUser));

        // A perWeek plan must match both minutes and days, so week30x5 and daily30 are not
        // current.
        User weekUser = user(",\"planType\":\"perWeek\",\"planUntil\":" + FUTURE + ",\"planMinutesPerDay\":30,\"planPerWeek\":3");
        assertTrue(SubscriptionList.isCurrentSubscription(week30x3, weekUser));
        assertFalse(SubscriptionList.isCurrentSubscription(week30x5, weekUser));
        assertFalse(SubscriptionList.isCurrentSubscription(daily30, weekUser));
    }
}
