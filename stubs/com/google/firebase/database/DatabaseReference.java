// Stand-in for the Firebase Realtime Database's DatabaseReference (not served here). child and
// setValue stand for the database's console; a listener gets the data at its path on the main
// looper after it is added and after every later write.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String key) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = key;
        return new DatabaseReference(database, childPath);
    }

    public void setValue(Object value) {
        database.data = write(database.data, 0, value);
        database.listeners.forEach((listener, reference) -> reference.deliver(listener));
    }

    public void addValueEventListener(ValueEventListener listener) {
        database.listeners.put(listener, this);
        deliver(listener);
    }

    @SuppressWarnings("unchecked")
    private Object write(Object node, int depth, Object value) {
        if (depth == path.length) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        copy.put(path[depth], write(copy.get(path[depth]), depth + 1, value));
        return copy;
    }

    private void deliver(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(database.data);
        for (String key : path) {
            snapshot = snapshot.child(key);
        }
        DataSnapshot data = snapshot;
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(data));
    }
}
