/*
 * Holds on/off toggle states keyed by name and converts them to and from a flat JSON object for
 * preference storage. The TreeMap keeps keys sorted, so the map {b=false, a=true} serializes as
 * {"a":true,"b":false}. Parsing replaces the map's contents only when the input parses as a JSON
 * object.
 */
package nl.daldevio.android.kitchen.application;

import android.util.Log;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class safetyToggleStorage {
    private TreeMap<String, Boolean> safetyToggleMap = new TreeMap<>();
    private String TAG = safetyToggleStorage.class.getSimpleName();

    public TreeMap<String, Boolean> getSafetyToggleMap() {
        return safetyToggleMap;
    }

    public void setSafetyToggleMap(TreeMap<String, Boolean> safetyToggleMap) {
        this.safetyToggleMap = safetyToggleMap;
    }

    public String safetyToggleMapToJSONString(){
        JSONObject jsonObject = new JSONObject();
        for(Map.Entry<String, Boolean> entry : getSafetyToggleMap().entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    /**
     * Null input leaves the map untouched; unparseable text is logged and leaves it untouched too.
     * The map is cleared only after parsing succeeds, so a non-boolean value throws mid-loop and
     * leaves only the entries read before it.
     */
    public void addSafetyToggleDataFromJSONMapObject(String stringMapObject){
        if(stringMapObject != null) {
            try {
                JSONObject mapJSONObject = new JSONObject(stringMapObject);
                Log.w(TAG, "mapJSONObject: " + mapJSONObject);
                safetyToggleMap.clear();
                String key;
                for (Iterator<String> iter = mapJSONObject.keys(); iter.hasNext(); ) {
                    key = iter.next();
                    safetyToggleMap.put(key, mapJSONObject.getBoolean(key));
                }
            } catch (JSONException e) {
                Log.d(TAG, "---Invalid data SafetyToggle found in sharedPreferences JSON file: " + e);
            }
        }
    }
}
