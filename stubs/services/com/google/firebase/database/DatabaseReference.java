/*
 * Unlike Firebase, setValue returns nothing and only stores the value in an in-memory map under
 * the slash-joined path.
 */
package com.google.firebase.database;

/**
 * Stand-in for a Firebase Realtime Database location: see {@link FirebaseDatabase}.
 */
public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final String mPath;

    DatabaseReference(FirebaseDatabase database, String path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String key) {
        return new DatabaseReference(mDatabase, mPath + "/" + key);
    }

    public void setValue(Object value) {
        mDatabase.values.put(mPath, value);
    }
}
