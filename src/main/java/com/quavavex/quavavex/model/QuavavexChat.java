package com.quavavex.quavavex.model;

/**
 * One chat as the backend reports it. Start and end times are in seconds since the epoch.
 */
public class QuavavexChat {
    private String chatId;
    private String tutorName;
    private long startTime;
    private long endTime;

    public String getChatId() {
        return chatId;
    }

    public String getTutorName() {
        return tutorName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The body of createChatRequest's answer: the chat that was created.
     */
    public static class Container {
        private QuavavexChat chat;

        public QuavavexChat getChat() {
            return chat;
        }
    }
}
