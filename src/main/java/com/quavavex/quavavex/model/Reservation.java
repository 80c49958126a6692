/*
 * Holds one booked session: who booked it, which tutor, the language, the start time and the
 * length in minutes, plus a cancelled flag and the minutesReturned flag.
 */
package com.quavavex.quavavex.model;

public class Reservation {
    /**
     * Boxed, so it is null when never set, unlike the primitive fields, which default to 0 or
     * false; callers unboxing getCancelled must allow for that.
     */
    private Boolean cancelled;
    private long startTime;
    private int minutes;
    private String student;
    private String language;
    private String reservationId;
    /**
     * Holds the full Tutor object rather than an id; setTutor stores the reference it is given.
     */
    private Tutor tutor;
    private boolean minutesReturned;

    public void setMinutesReturned(boolean minutesReturned) {
        this.minutesReturned = minutesReturned;
    }

    public boolean isMinutesReturned() {
        return minutesReturned;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setTutor(Tutor tutor) {
        this.tutor = tutor;
    }

    public void setReservationId(String reservationId) {
        this.reservationId = reservationId;
    }

    public void setStudent(String student) {
        this.student = student;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public String getStudent() {
        return student;
    }

    public long getStartTime() {
        return startTime;
    }

    public String getLanguage() {
        return language;
    }

    public Tutor getTutor() {
        return tutor;
    }

    public String getReservationId() {
        return reservationId;
    }

    public Boolean getCancelled() {
        return cancelled;
    }

    public int getMinutes() {
        return minutes;
    }
}
