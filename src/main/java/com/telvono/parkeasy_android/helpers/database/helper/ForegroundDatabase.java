package com.telvono.parkeasy_android.helpers.database.helper;

import com.telvono.parkeasy_android.debug.Log;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List view over the list given to the constructor. The list is held by reference, so sorting and
 * other changes act on the caller's list directly.
 */
public class ForegroundDatabase<Entity extends DatabaseEntity> implements List<Entity> {
    private static final String TAG = "ForegroundDatabase";

    private List<Entity> Database;           // the database itself

    /**
     * constructor
     * @param database the database to reference to
     */
    public ForegroundDatabase(List<Entity> database){
        this.Database = database;
    }


    /**
     * Search the database using the primary key value
     *
     * @param primaryKeyValue value to search with
     * @return the entity object that has matching primary key and value, return null if database empty
     * @throws Exception no entity matched due to not found / inconsistant key info
     */
    public Entity queryWithPrimaryKey(String primaryKeyValue) throws Exception{
        Log.d("db query", "start");
        // Returns null for an empty list, but throws when the list has entries and none match.
        // When several entries share the key, the first in current order is returned.
        if(this.Database.size() == 0) return null;
        Iterator<Entity> iter = Database.iterator();
        while (iter.hasNext()) {
            Entity temp = iter.next();
            if (temp.getter(temp.getPrimaryKey()).equals(primaryKeyValue))
                return temp;
        }
        throw new Exception("No entity matched primary key found");     // no match after looping
    }

    /**
     * sort the database in descending order with respect to the key provided (usually is timestamp)
     *
     * @param timestampKey key to be used in sorting
     * @return the database (for chaining)
     */
    public ForegroundDatabase<Entity> sortWithTime(String timestampKey){
        // Newest first, since reverse defaults to true.
        return sortWithTime(timestampKey, true);
    }

    /**
     * sort the database in ascending order with respect to the key provided (usually is timestamp),
     * descending if reverse is set
     *
     * @param timestampKey key to be used in sorting
     * @param reverse reverse the order of ascending
     * @return the database (for chaining)
     */
    public ForegroundDatabase<Entity> sortWithTime(String timestampKey, boolean reverse){
        Log.d(TAG, "sorting with timestamp, key for timestamp: " + timestampKey);
        TimestampComparator timestampComparator = new TimestampComparator(timestampKey);
        // Collections.sort is stable, and the reverse comes after it. As a result, entries with
        // equal timestamps end up in the opposite of their original relative order.
        Collections.sort(Database, timestampComparator);
        if(reverse)
            Collections.reverse(Database);
        return this;
    }


    // comparator for time stamp
    class TimestampComparator implements Comparator<Entity>{
        String timestampKey;

        TimestampComparator(String timestampKey){
            this.timestampKey = timestampKey;
        }

        @Override
        public int compare(Entity o1, Entity o2) {
            // ascending order of the timestamp values, compared as strings
            return o1.getter(timestampKey).compareTo(o2.getter(timestampKey));
        }
    }



    // for implementation
    @Override
    public int size() {
        return Database.size();
    }

    @Override
    public boolean isEmpty() {
        return Database.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return Database.contains(o);
    }

    @Override
    public Iterator<Entity> iterator() {
        return Database.iterator();
    }

    @Override
    public Object[] toArray() {
        return Database.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return Database.toArray(a);
    }

    @Override
    public boolean add(Entity entity) {
        return Database.add(entity);
    }

    @Override
    public boolean remove(Object o) {
        return Database.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return Database.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Entity> c) {
        return Database.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends Entity> c) {
        return Database.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return Database.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return Database.retainAll(c);
    }

    @Override
    public void clear() {
        Database.clear();
    }

    @Override
    public Entity get(int index) {
        return Database.get(index);
    }

    @Override
    public Entity set(int index, Entity element) {
        return Database.set(index, element);
    }

    @Override
    public void add(int index, Entity element) {
        Database.add(index, element);
    }

    @Override
    public Entity remove(int index) {
        return Database.remove(index);
    }

    @Override
    public int indexOf(Object o) {
        return Database.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o) {
        return Database.lastIndexOf(o);
    }

    @Override
    public ListIterator<Entity> listIterator() {
        return Database.listIterator();
    }

    @Override
    public ListIterator<Entity> listIterator(int index) {
        return Database.listIterator(index);
    }

    @Override
    public List<Entity> subList(int fromIndex, int toIndex) {
        return Database.subList(fromIndex, toIndex);
    }
}
