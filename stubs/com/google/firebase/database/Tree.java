package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the Realtime Database stand-in (see FirebaseDatabase): the stored tree and its mapping to
 * and from Java objects. A node is an unmodifiable map of child key to node, ordered as Firebase
 * orders keys (integer keys first, by value, then the others as text); a leaf is a String, Long,
 * Double or Boolean. Writes copy the maps along the path, so a snapshot keeps the data it was
 * taken with.
 */
final class Tree {
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = index(a), y = index(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private Tree() {
    }

    private static Long index(String key) {
        try {
            return Long.valueOf(Integer.parseInt(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The path under base that path names; empty segments are skipped. */
    static List<String> segments(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        // Segments are not checked for ".", "#", "$", "[" or "]", which Firebase rejects with a
        // DatabaseException, so such paths are accepted in this stub.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                result.add(segment);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** Whether a write at one path can change the data at the other. */
    static boolean overlaps(List<String> a, List<String> b) {
        int common = Math.min(a.size(), b.size());
        return a.subList(0, common).equals(b.subList(0, common));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            node = children(node).get(key);
        }
        return node;
    }

    /** node with the data at path from index on replaced by value (a tree from fromObject). */
    static Object set(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        copy.putAll(children(node));
        Object child = set(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) {
            copy.remove(path.get(index));
        } else {
            copy.put(path.get(index), child);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableMap(copy);
    }

    /** The tree for a value given to setValue: maps, lists, beans (by getters and public fields). */
    static Object fromObject(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            boolean integral = value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
            return integral || number == Math.rint(number) && Math.abs(number) < 9e18 ? (Object) ((Number) value).longValue() : (Object) number;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value.equals(ServerValue.TIMESTAMP)) {
            return System.currentTimeMillis();
        }
        Map<String, Object> fields = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys that are not Strings are turned into text in this stub, whereas Firebase
                // refuses a map with non-String keys by throwing.
                fields.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                fields.put(String.valueOf(i), list.get(i));
            }
        } else {
            for (Method getter : value.getClass().getMethods()) {
                String name = getter.getName();
                int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                if (prefix > 0 && name.length() > prefix && getter.getParameterTypes().length == 0 && !name.equals("getClass")
                        && !Modifier.isStatic(getter.getModifiers()) && !getter.isAnnotationPresent(Exclude.class)) {
                    fields.put(Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1), invoke(getter, value));
                }
            }
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                    try {
                        fields.put(field.getName(), field.get(value));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            Object child = fromObject(field.getValue());
            if (child != null) {
                node.put(field.getKey(), child);
            }
        }
        return node.isEmpty() ? null : Collections.unmodifiableMap(node);
    }

    private static Object invoke(Method method, Object target, Object... arguments) {
        try {
            method.setAccessible(true);
            return method.invoke(target, arguments);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What getValue() gives: String, Long, Double, Boolean, or a new Map or List. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> map = new HashMap<>();
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object> child : children(node).entrySet()) {
            map.put(child.getKey(), toPlain(child.getValue()));
            // A List comes back here only when the keys are exactly 0..n-1 with no gap: keys 0, 1
            // and 3 give a Map. Firebase instead gives a List with null at index 2, because more
            // than half of the indices up to the highest key are present.
            if (list != null && child.getKey().equals(String.valueOf(list.size()))) {
                list.add(map.get(child.getKey()));
            } else {
                list = null;
            }
        }
        return list != null ? list : map;
    }

    /** What getValue(type) gives: the node as a value of that type, or an entity filled by setter or field. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T toClass(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        if (type == Object.class || type == Map.class || type == List.class) {
            return (T) toPlain(node);
        }
        if (type == String.class || type == Boolean.class || type == boolean.class) {
            if (!(type == String.class ? node instanceof String : node instanceof Boolean)) {
                throw new IllegalArgumentException("Failed to convert value of type " + node.getClass().getName() + " to " + type.getSimpleName());
            }
            return (T) node;
        }
        if (node instanceof Number) {
            Number number = (Number) node;
            if (type == Integer.class || type == int.class) {
                // A Long outside the int range silently wraps here through intValue, whereas
                // Firebase throws a DatabaseException for a value out of the 32-bit range.
                return (T) Integer.valueOf(number.intValue());
            }
            if (type == Long.class || type == long.class) {
                return (T) Long.valueOf(number.longValue());
            }
            if (type == Double.class || type == double.class) {
                return (T) Double.valueOf(number.doubleValue());
            }
            if (type == Float.class || type == float.class) {
                return (T) Float.valueOf(number.floatValue());
            }
        }
        if (type.isEnum() && node instanceof String) {
            return (T) Enum.valueOf((Class<Enum>) type, (String) node);
        }
        if (!(node instanceof Map)) {
            throw new IllegalArgumentException("Failed to convert value of type " + node.getClass().getName() + " to " + type.getName());
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Map.Entry<String, Object> child : children(node).entrySet()) {
                setProperty(entity, child.getKey(), child.getValue());
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + type.getName() + " can't be built from the database", e);
        }
    }

    /** Sets the property named key (as the capitalised field name or the camelCase bean name); unknown keys are ignored. */
    private static void setProperty(Object entity, String key, Object node) throws IllegalAccessException {
        for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method setter : type.getDeclaredMethods()) {
                if (setter.getName().equalsIgnoreCase("set" + key) && setter.getParameterTypes().length == 1
                        && !Modifier.isStatic(setter.getModifiers()) && !setter.isAnnotationPresent(Exclude.class)) {
                    invoke(setter, entity, toClass(node, setter.getParameterTypes()[0]));
                    return;
                }
            }
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equalsIgnoreCase(key) && !Modifier.isStatic(field.getModifiers())
                        && !field.isAnnotationPresent(Exclude.class)) {
                    field.setAccessible(true);
                    field.set(entity, toClass(node, field.getType()));
                    return;
                }
            }
        }
    }
}
