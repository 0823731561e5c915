/*
 * Stand-in for com.google.firebase.iid.FirebaseInstanceId: Google's push service is not served in
 * a form that runs here, so the token is a random UUID made once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Hands out this process's push token.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The same token for the whole process. */
    public String getToken() {
        return token;
    }
}
