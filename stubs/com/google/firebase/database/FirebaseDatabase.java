// Stand-in for the Firebase Realtime Database (not served here): one in-memory tree for the
// process, read and written through DatabaseReference.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    /** The whole tree; each write puts a new copy here, so a snapshot keeps the data it was given. */
    Object data = new HashMap<String, Object>();
    final Map<ValueEventListener, DatabaseReference> listeners = new LinkedHashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new String[0]);
    }
}
