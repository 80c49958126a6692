package com.quavavex.quavavex.model;

/**
 * The signup questions from getSignupFlow. Each step is answered with one ("single") or several
 * ("multiple") of its items.
 */
public class SignupFlow {
    public Step[] steps;

    public static class Step {
        public String id;
        public String type;
        public String question;
        public Item[] items;

        public static class Item {
            public String id;
            public String message;
        }
    }
}
