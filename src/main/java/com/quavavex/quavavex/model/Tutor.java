/*
 * Describes a tutor profile, with nested types for spoken languages and bookable sessions, and
 * converts tutors and single sessions to and from JSON with Gson. The JSON keys follow the field
 * names, which is why the language list field is spoken_languages and the session list sits under
 * schedule. The conversion helpers go through GsonInstrumentation, because instanceof on a freshly
 * built Gson is always true.
 */
package com.quavavex.quavavex.model;

import com.google.gson.Gson;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tutor {
    /**
     * Expected values of the status field; setStatus accepts any string and does not check it
     * against these.
     */
    public static final String STATUS_AVAILABLE = "available";
    public static final String STATUS_CHATTING = "chatting";
    public static final String STATUS_OFFLINE = "offline";

    /**
     * Non-static inner class, so every instance carries a reference to an enclosing Tutor.
     */
    public class SpokenLanguage{

        private String language;
        private String fluency;
        private String dialect;

        public String getLanguage() {
            return language;
        }

        public String getFluency() {
            return fluency;
        }

        public String getDialect() {
            return dialect;
        }
    }

    public static class Session {
        /**
         * Each time is stored as a map with a $date entry, matching a nested JSON object per
         * timestamp; the getters unbox that entry, so a missing map or key throws.
         */
        private Map<String, Double> startTime;
        private Map<String, Double> endTime;
        /**
         * Stays false unless the JSON or setReservable sets it.
         */
        private boolean reservable = false;

        public void setReservable(boolean reservable) {
            this.reservable = reservable;
        }

        public double getStartTime() {
            return startTime.get("$date");
        }

        public double getEndTime() {
            return endTime.get("$date");
        }

        public boolean isReservable() {
            return reservable;
        }

        /**
         * Serializes every non-transient field, including reservable, so fromJson restores a flag
         * set earlier.
         */
        public String asJson() {
            final Gson gson = new Gson();
            return gson instanceof Gson ? GsonInstrumentation.toJson(gson, this) : gson.toJson(this);
        }

        public static Session fromJson(String str) {
            final Gson gson = new Gson();
            return gson instanceof Gson ? GsonInstrumentation.fromJson(gson, str, Session.class)
                : gson.fromJson(str, Session.class);
        }
    }

    public static class Schedule {
        /**
         * The field name doubles as the JSON key, so the sessions arrive under schedule.
         */
        private List<Session> schedule;

        public List<Session> getSessions() {
            return schedule;
        }
    }

    private String userId;
    private String username;
    private String avatarUrl;
    private String experience;
    private String education;
    private String interests;
    private String snippet;
    private String status;
    private String publicVideoURL;
    private boolean favorite;
    private boolean featured;
    /**
     * Named to match the JSON key; it is null when the key is absent.
     */
    private List<SpokenLanguage> spoken_languages;
    private boolean pastTutor;

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getExperience() {
        return experience;
    }

    public String getEducation() {
        return education;
    }

    public String getInterests() {
        return interests;
    }

    public String getStatus() {
        return status;
    }

    public String getPublicVideoURL() {
        return publicVideoURL;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<SpokenLanguage> getSpokenLanguages() {
        // A null list yields a fresh empty list that is not stored, so adding to it changes
        // nothing on the tutor.
        return spoken_languages == null ? new ArrayList<SpokenLanguage>() : spoken_languages;
    }

    public boolean isPastTutor() {
        return pastTutor;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }

    public void setPublicVideoURL(String publicVideoURL) {
        this.publicVideoURL = publicVideoURL;
    }

    public void setSpokenLanguages(List<SpokenLanguage> spokenLanguages) {
        this.spoken_languages = spokenLanguages;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Sends the whole tutor, favorite and status included, through the instrumented Gson path.
     */
    public String asJson() {
        final Gson gson = new Gson();
        return gson instanceof Gson ? GsonInstrumentation.toJson(gson, this) : gson.toJson(this);
    }

    /**
     * Builds a new Tutor from a JSON string; Gson ignores keys that match no field.
     */
    public static Tutor fromJson(String str) {
        final Gson gson = new Gson();
        return gson instanceof Gson ? GsonInstrumentation.fromJson(gson, str, Tutor.class)
            : gson.fromJson(str, Tutor.class);
    }

    public String getSnippet() {
        return snippet;
    }
}
