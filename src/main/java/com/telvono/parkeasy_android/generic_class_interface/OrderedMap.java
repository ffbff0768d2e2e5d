package com.telvono.parkeasy_android.generic_class_interface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Map that keeps insertion order, backed by a list of pairs. Every lookup is a linear scan using
 * equals on the stored key, so a null stored key throws on the next scan.
 */
public class OrderedMap<Key , Obj> implements Iterable<GenericPair<Key , Obj>> {

    private List<GenericPair<Key , Obj>> _map;
    private static final String TAG = "OrderedMap";

    public OrderedMap(){
        _map = new ArrayList<>();
    }

    /**
     * An existing key is removed and re-added at the end, so updating a key also moves it to the
     * last position, e.g. [a,b,c] put(a) gives [b,c,a].
     */
    public void put(Key key, Obj obj){
        int idx = -1;
        for (int i=0; i< _map.size(); i++){
            if (_map.get(i).getKey().equals(key)){
                idx = i;
            }
        }
        if (idx == -1){
            // not found, add new
            _map.add(new GenericPair<>(key , obj));
        }else{
            // The list is rebuilt and replaced rather than edited in place, so an iterator taken
            // earlier keeps walking the old list.
            List<GenericPair<Key, Obj>> newMap = new ArrayList<>();
            for (int i=0; i< _map.size() ; i++){
                if (i != idx){
                    // copy all elements except for eliminated one
                    newMap.add(_map.get(i));
                }
            }
            newMap.add(new GenericPair<>(key , obj));
            _map = newMap;
        }

    }

    // put element with specific index (entry index start with 0)
    // specific index cannot set larger than current entry size , no gap will be allowed by this API
    // will not be allow this API set entry with content like any other entry inside
    public void putWithIndex(int entryIndex, Key key, Obj obj){

        for (int i=0; i< _map.size(); i++){
            if (_map.get(i).getKey().equals(key)){
                // trying to put duplicate key
                throw new IllegalArgumentException("This API do not support existing key with specifying index");
            }
        }
        // Any index past the end is clamped, so the entry is appended, e.g. [a,b,c] with index 9
        // gives [a,b,c,x].
        if (entryIndex > _map.size()){
            entryIndex = _map.size();
        }
        List<GenericPair<Key, Obj>> newMap = new ArrayList<>();

        // The new pair goes just before the element currently at entryIndex, e.g. [a,b,c] with
        // index 1 gives [a,x,b,c].
        for (int i=0; i< _map.size(); i++){

            if (i < entryIndex){
                newMap.add(_map.get(i));
            }else if (i == entryIndex){
                newMap.add(new GenericPair<>(key , obj));
                newMap.add(_map.get(i));
            }else{
                newMap.add(_map.get(i));
            }
        }
        // Also covers an empty map, where index 0 equals the size and the loop above adds nothing.
        if (entryIndex == _map.size()){
            // append at the end
            newMap.add(new GenericPair<>(key , obj));
        }

        _map = newMap;
    }


    /**
     * Throws NoSuchElementException for a missing key rather than ignoring it. put keeps keys
     * unique, so at most one entry matches.
     */
    public void remove(Key key){
        int idx = -1;
        for (int i=0; i< _map.size(); i++){
            if (_map.get(i).getKey().equals(key)){
                // found the element, get the index
                idx = i;
            }
        }
        if (idx == -1){
            // element not found in list
            System.err.print("NoSuchElementException, key: " + key );
            throw new NoSuchElementException("Key not found");
        }else{
            List<GenericPair<Key, Obj>> newMap = new ArrayList<>();
            for (int i=0; i< _map.size() ; i++){
                if (i != idx){
                    // copy all elements except for eliminated one
                    newMap.add(_map.get(i));
                }
            }
            _map = newMap;
        }

    }

    public boolean contain(Key key){
       for (int i =0; i < _map.size() ;i++){
           if (_map.get(i).getKey().equals(key)){
               return true;
           }
       }
       return false;
    }

    /**
     * A missing key throws instead of returning null, so check contain first when absence is
     * expected.
     */
    public Obj get(Key key){

        for (int i=0; i < _map.size() ; i++){
            if (_map.get(i).getKey().equals(key)){
                // requested element in the list
                return _map.get(i).getObj();
            }
        }

        System.err.print("NoSuchElementException, key: " + key );
        throw new NoSuchElementException("Key not found");
    }

    public int size(){
        return _map.size();
    }

    public GenericPair<Key , Obj> getByIndex(int index){
        // Only the empty case is checked here. Any other bad index makes ArrayList throw its own
        // IndexOutOfBoundsException.
        if (size() == 0){
            // cannot get anything from empty list
            System.err.print("OrderedMap, IndexOutOfBoundException");
            throw new IndexOutOfBoundsException("Ordered map size is 0");
        }
        return _map.get(index);
    }

    public Obj getFirstElement(){
        if (size() == 0){
            // cannot get anything from empty list
            System.err.print("OrderedMap, IndexOutOfBoundException");
            throw new IndexOutOfBoundsException("Ordered map size is 0");
        }
        return _map.get(0).getObj();
    }

    public Obj getLastElement(){
        if (size() == 0){
            // cannot get anything from empty list
            System.err.print("OrderedMap, IndexOutOfBoundException");
            throw new IndexOutOfBoundsException("Ordered map size is 0");
        }
        return _map.get(_map.size()-1).getObj();
    }

    public GenericPair<Key, Obj> getFirstSet(){
        if (size() == 0){
            // cannot get anything from empty list
            System.err.print("OrderedMap, IndexOutOfBoundException");
            throw new IndexOutOfBoundsException("Ordered map size is 0");
        }
        return _map.get(0);
    }

    public GenericPair<Key, Obj> getLastSet(){
        if (size() == 0){
            // cannot get anything from empty list
            System.err.print("OrderedMap, IndexOutOfBoundException");
            throw new IndexOutOfBoundsException("Ordered map size is 0");
        }
        return _map.get(_map.size()-1);
    }

    @Override
    public Iterator<GenericPair<Key , Obj>> iterator() {
        return _map.iterator();
    }


}
