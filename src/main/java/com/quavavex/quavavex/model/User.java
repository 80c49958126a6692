/*
 * Holds the signed-in account, its plan state and device details, and keeps one copy of it in
 * local storage under a single key. The static ctx, set by initialize, lets get and fetch run
 * without a context. fetch returns the stored copy at once and later replaces it with the server's
 * version. The plan getters derive the active plan type by comparing expiry timestamps with the
 * current clock, so results can change between calls.
 */
package com.quavavex.quavavex.model;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.quavavex.quavavex.QuavavexClient;
import com.quavavex.quavavex.LocalStorage;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class User {
    /**
     * Application context set by initialize; get() and fetch(Callback) need initialize to have run
     * first.
     */
    public static Context ctx;

    public interface Callback {
        void onUserRefresh(User user);
    }

    public enum PaymentMethod {
        PAYPAL("paypal"),
        STRIPE("stripe"),
        ALIPAY("alipay"),
        APPLE("apple"),
        GIFT("gift"),
        FREE("free"),
        OTHER("");

        final String key;

        PaymentMethod(String key) {
            this.key = key;
        }

        /**
         * Matches on the stored key string; a null or unknown key returns OTHER.
         */
        static PaymentMethod get(String key) {
            for (PaymentMethod pm : values()) {
                if (pm.key.equals(key)) {
                    return pm;
                }
            }
            return OTHER;
        }
    }

    public static void initialize(Context context) {
        // Keeps the application context rather than the caller's context, so this static field
        // does not hold on to a screen.
        ctx = context.getApplicationContext();
    }

    public static User get() {
        return get(ctx);
    }

    public static User fetch(final Callback callback) {
        return fetch(ctx, callback);
    }

    /**
     * Returns the stored user immediately; the request is asynchronous, so the refreshed user
     * reaches only the callback and storage, never the returned object.
     */
    public static User fetch(final Context context, final Callback callback){
        final User user = LocalStorage.loadObject(context, LocalStorage.USER_SP_KEY, User.class);
        QuavavexClient.Client client = QuavavexClient.getClient();
        client.getUser(user.getUserId(), user.getSessionToken(), new retrofit.Callback<User>() {
            @Override
            public void success(User u, Response response) {
                u.sessionToken = user.getSessionToken(); // keep the session token of the stored user
                // Overwrites the stored user, so later get calls see the refreshed copy.
                LocalStorage.saveObject(context, LocalStorage.USER_SP_KEY, u);
                if (callback != null) {
                    callback.onUserRefresh(u);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure, storage is left as it is and the callback is not invoked.
                Log.e("Quavavex", "Failed to refresh user.");
            }
        });
        return user;
    }

    public static User get(Context context){
        return LocalStorage.loadObject(context, LocalStorage.USER_SP_KEY, User.class);
    }

    public boolean save(Context context) {
        return LocalStorage.saveObject(context, LocalStorage.USER_SP_KEY, this);
    }

    private String username;
    private String avatarUrl;
    private String email;
    private String password;
    private String language;
    private String referralCode;
    private String deviceId;
    private List<String> accountTypes;
    private int device;
    private String androidDevice;
    private int androidVersion;
    private Map<String, Object> signupProfile;
    private boolean validCreditCard;
    private int minutes;
    private String userId;
    private int planMinutes;
    private String facebookId;
    private String sessionToken;
    private long creationTs;
    private boolean paid;

    private int planMinutesPerDay;
    private int planPerWeek;
    private int planWeekdaysUsed;

    // true if this account will resubscribe, false if it would expire
    private boolean planWillRenew;
    private String planType;

    private long planUntil;       // end of the daily or per-week plan
    private long unlimitedUntil;  // end of the unlimited plan

    private boolean chinaMode;
    private boolean useAgora;

    public static final int PLAN_TYPE_NONE = 0;
    public static final int PLAN_TYPE_DAILY = 1;
    public static final int PLAN_TYPE_PER_WEEK = 2;
    public static final int PLAN_TYPE_UNLIMITED = 3;

    /**
     * Builds a sign-up payload; accountTypes gets a single entry, e.g. learned language fr gives
     * student-fr, and the Android fields come from the running device.
     */
    public User(String email, String username, String password, String interfaceLanguage,
            String learnedLanguage, String referralCode, String deviceId, Map<String, Object> signupProfile) {
        this.email = email;
        this.username = username;
        this.password = password;
        this.language = interfaceLanguage;
        this.referralCode = referralCode;
        this.deviceId = deviceId;
        // Arrays.asList gives a fixed-size list, so adding account types to it throws.
        this.accountTypes = Arrays.asList("student-" + learnedLanguage);
        this.device = 100;
        this.androidDevice = Build.MANUFACTURER + " / " + Build.MODEL;
        this.androidVersion = Build.VERSION.SDK_INT;
        this.signupProfile = signupProfile;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public int getMinutes() {
        return minutes;
    }

    public boolean hasValidCreditCard() {
        return validCreditCard;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setValidCreditCard(boolean validCreditCard) {
        this.validCreditCard = validCreditCard;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public int getPlanType() {
        // Unlimited wins whenever its end lies in the future, even if planUntil is also ahead.
        // Otherwise an unexpired plan is per-week only when planType is perWeek, and any other or
        // null type counts as daily.
        long now = System.currentTimeMillis();
        if (unlimitedUntil > now) {
            return PLAN_TYPE_UNLIMITED;
        }

        if (planUntil > now) {
            if (planType != null && planType.equals("perWeek")) {
                return PLAN_TYPE_PER_WEEK;
            }
            return PLAN_TYPE_DAILY;
        }

        return PLAN_TYPE_NONE;
    }

    public Date getPlanExpiration() {
        // Uses the same expiry test as getPlanType, so an expired plan gives null even when the
        // timestamps are set.
        switch (getPlanType()) {
            case PLAN_TYPE_NONE:
                return null;
            case PLAN_TYPE_DAILY:
            case PLAN_TYPE_PER_WEEK:
                return new Date(planUntil);
            case PLAN_TYPE_UNLIMITED:
                return new Date(unlimitedUntil);
        }
        return null;
    }

    public boolean getPlanWillRenew() {
        return planWillRenew;
    }

    /**
     * Returns the renewal flag, the same value as getPlanWillRenew, rather than checking the
     * expiry timestamps.
     */
    public boolean hasActivePlan() {
        return planWillRenew;
    }

    public int getPlanMinutes() {
        return planMinutes;
    }

    public String getLanguage() {
        return language;
    }

    public int getPlanMinutesPerDay() {
        return planMinutesPerDay;
    }

    public int getPlanPerWeek() {
        // A daily plan always reports 7 days whatever planPerWeek holds; a per-week plan or no
        // plan returns the stored value.
        if (getPlanType() == PLAN_TYPE_DAILY) {
            return 7;
        } else {
            return planPerWeek;
        }
    }

    public int getPlanWeekdaysUsed() {
        return planWeekdaysUsed;
    }

    public long getCreationTs() {
        return creationTs;
    }

    public boolean isPaid() {
        return paid;
    }

    public boolean isChinaMode() {
        return chinaMode;
    }

    public boolean isUseAgora() {
        return useAgora;
    }
}
