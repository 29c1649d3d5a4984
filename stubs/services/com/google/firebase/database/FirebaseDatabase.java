package com.google.firebase.database;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Firebase Realtime Database, which is not served here: values set under a path
 * are kept in memory, in {@link #values}, where a run can read them back.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase sInstance = new FirebaseDatabase();

    public final Map<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return sInstance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
