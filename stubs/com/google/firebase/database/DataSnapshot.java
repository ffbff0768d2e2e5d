package com.google.firebase.database;

import java.util.List;

/**
 * Part of the Realtime Database stand-in (see FirebaseDatabase): the data at one path as it was
 * when the snapshot was taken.
 */
public class DataSnapshot {
    private final List<String> path;
    private final Object node;

    DataSnapshot(List<String> path, Object node) {
        this.path = path;
        this.node = node;
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String childPath) {
        return child(childPath).exists();
    }

    public DataSnapshot child(String childPath) {
        List<String> childSegments = Tree.segments(path, childPath);
        return new DataSnapshot(childSegments, Tree.get(node, childSegments.subList(path.size(), childSegments.size())));
    }

    /** A String, Long, Double, Boolean, Map or List (for keys 0..n-1), or null where nothing is stored. */
    public Object getValue() {
        return Tree.toPlain(node);
    }

    /** The data as the given class: a value type, or an entity filled by its setters or fields. */
    public <T> T getValue(Class<T> valueType) {
        return Tree.toClass(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
