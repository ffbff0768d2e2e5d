/*
 * Base for entities that convert to and from JSON with Gson. fromJson and listFromJson first call
 * validate, which accepts text that parses as a JSON object or array and otherwise throws
 * IllegalArgumentException. listFromJson then requires an array and maps each element to the given
 * type.
 */
package com.telvono.parkeasy_android.entities;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GsonCompatible {

    public String toJson(){
        // Gson serialises the object's runtime class, so the subclass's fields are written, not
        // just this base type's.
        return new Gson().toJson(this);
    }

    public static <Child extends GsonCompatible>
    Child fromJson(String json, Class<Child> childType){
        validate(json);
        return new Gson().fromJson(json, childType);
    }

    public static <Child extends GsonCompatible>
    List<Child> listFromJson(String json, Class<Child> childType){
        validate(json);
        List<Child> array = new ArrayList<>();
        try {
            // A JSON object passes validate but fails here, and that is also reported as
            // IllegalArgumentException.
            JSONArray jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObject = jArray.getJSONObject(i);
                // Each element is turned back into text and parsed on its own with a new Gson
                // instance.
                Child child = new Gson().fromJson(jObject.toString(), childType);
                array.add(child);
            }
            return array;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Input is not JSONArray formatted");
        }
    }

    /**
     * Tries an object parse first and an array parse only if that fails, so only text that neither
     * parser accepts is rejected.
     */
    private static void validate(String json) throws IllegalArgumentException{
        try{ // accept a JSON object
            new JSONObject(json);
        }catch (JSONException je){
            try{ // or a JSON array
                new JSONArray(json);
            } catch (JSONException ja){
                throw new IllegalArgumentException("Input is not in JSON formatted");
            }
        }
    }
}
