/*
 * Persists objects as JSON strings under string keys in the app's private SharedPreferences file,
 * which is named after the package. saveObject serialises with Gson and commits synchronously.
 * loadObject parses the stored string into either a Class or a generic Type, and removeObject
 * deletes a key. All methods share that one file, so every key constant here must be distinct.
 */
package com.quavavex.quavavex;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.lang.reflect.Type;

public class LocalStorage {

    public static final String USER_SP_KEY = "user";

    public static final String TUTOR_NOTIFICATIONS_KEY = "tutorNotifs";

    public static final String GCM_REG_ID_KEY = "registrationId";
    public static final String GCM_REG_ID_APP_VERSION_KEY = "registrationIdAppVersion";


    public static boolean saveObject(Context context, String key, Object dataObj) {
        return saveObject(context, key, dataObj, new Gson());
    }


    public static boolean saveObject(Context context, String key, Object dataObj, Gson gson) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, gson instanceof Gson ? GsonInstrumentation.toJson(gson, dataObj) : gson.toJson(dataObj));
        // commit writes synchronously and returns whether the write succeeded, and that result is
        // passed back to the caller.
        return editor.commit();
    }


    public static <T> T loadObject(Context context, String key, Class<T> modelClass) {
        return loadObject(context, key, modelClass, new Gson());
    }


    public static <T> T loadObject(Context context, String key, Class<T> modelClass, Gson gson) {

        // A missing key yields "", which Gson parses to null, so callers such as HomeFragment get
        // null when nothing is stored.
        String dataStr = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString(key, "");
        return gson instanceof Gson ? GsonInstrumentation.fromJson(gson, dataStr, modelClass) : gson.fromJson(dataStr, modelClass);
    }


    /**
     * This overload takes a reflection Type, so parameterised types such as lists can be restored,
     * which a Class argument cannot express.
     */
    public static <T> T loadObject(Context context, String key, Type modelType) {

        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String dataStr = settings.getString(key, "");
        return gson instanceof Gson ? GsonInstrumentation.fromJson(gson, dataStr, modelType) : gson.fromJson(dataStr, modelType);
    }
    
    
    public static void removeObject(Context context, String key) {
        SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        // The result of commit is not returned here, so callers cannot tell whether the removal
        // was written.
        editor.commit();
    }
}
