/*
 * Stores named sessions of string settings per key as one JSON document under "sessions" in the
 * "session_prefs" preferences, with a separate "selected_sessions." entry per key naming the
 * selected session. The document is parsed once into a static three-level cache (key, then session
 * name, then setting) shared by all instances, and every change edits that cache and re-serialises
 * all of it with Gson and apply(). Each instance is bound to one key and session name; the static
 * factories open the selected session, a given name, or create a new one. listNames parses the
 * stored JSON afresh instead of using the cache.
 */
package app.ui;

import com.google.gson.reflect.TypeToken;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionStore {

    private final Context appContext;
    private final String key;
    private final String name;

    // In-memory cache: key -> (sessionName -> map)
    private static final Gson gson = new Gson();
    /**
     * Filled lazily and shared process-wide; once set, preferences are not read again, so the
     * cache is the source of truth for all later reads and writes.
     */
    private static HashMap<String, HashMap<String, HashMap<String, String>>> sessionsCache = null;

    public SessionStore(Context context, String key, String sessionName) {
        this.appContext = context.getApplicationContext();
        this.key = key;
        this.name = sessionName;
        // Loading here ensures sessionsCache is non-null before any instance method dereferences
        // it.
        loadSessions();
    }

    /** Load JSON data from SharedPreferences into memory */
    private void loadSessions() {
        // Only the first load in the process parses JSON; every later instance reuses the cache.
        if (sessionsCache != null) return;

        SharedPreferences prefs = appContext.getSharedPreferences("session_prefs", Context.MODE_PRIVATE);
        String json = prefs.getString("sessions", null);

        if (json != null) {
            // The anonymous TypeToken subclass carries the nested generic type, so Gson builds
            // HashMaps of the declared shape.
            Type type = new TypeToken<HashMap<String, HashMap<String, HashMap<String, String>>>>() {}.getType();
            sessionsCache = gson.fromJson(json, type);
        } else {
            sessionsCache = new HashMap<>();
        }
    }

    /**
     * Static copy of loadSessions for create(), which needs the cache before any instance exists.
     */
    private static void ensureLoaded(Context context) {
        if (sessionsCache != null) return;
        SharedPreferences prefs = context.getSharedPreferences("session_prefs", Context.MODE_PRIVATE);
        String json = prefs.getString("sessions", null);
        if (json != null) {
            Type type = new TypeToken<HashMap<String, HashMap<String, HashMap<String, String>>>>() {}.getType();
            sessionsCache = gson.fromJson(json, type);
        } else {
            sessionsCache = new HashMap<>();
        }
    }

    /** Save current in-memory data into SharedPreferences */
    private static void saveSessions(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("session_prefs", Context.MODE_PRIVATE);
        // Writes the entire cache, every key and session, on each call, so the cost of any single
        // change grows with all stored data.
        prefs.edit().putString("sessions", gson.toJson(sessionsCache)).apply();
    }

    /** Get sessions map for this key */
    private HashMap<String, HashMap<String, String>> sessionsForKey() {
        // An unknown key gets an empty map put into the cache here; it is persisted only with the
        // next saveSessions call.
        HashMap<String, HashMap<String, String>> sessions = sessionsCache.get(key);
        if (sessions == null) {
            sessions = new HashMap<>();
            sessionsCache.put(key, sessions);
        }
        return sessions;
    }

    /** Get the map for this session, creating if necessary */
    private HashMap<String, String> currentEntries() {
        HashMap<String, HashMap<String, String>> sessions = sessionsForKey();
        // A missing session is added as an empty map in the cache only, so simply opening a name
        // and reading from it never creates it.
        HashMap<String, String> map = sessions.get(name);
        if (map == null) {
            map = new HashMap<>();
            sessions.put(name, map);
        }
        return map;
    }

    public static void saveSelected(Context context, String key, String sessionName) {
        SharedPreferences prefs = context.getSharedPreferences("session_prefs", Context.MODE_PRIVATE);
        // The selection is a separate preference entry, not part of the JSON, so rename must
        // update it on its own.
        prefs.edit().putString("selected_sessions." + key, sessionName).apply();
    }

    public static String getSelectedName(Context context, String key) {
        return context.getSharedPreferences("session_prefs", Context.MODE_PRIVATE).getString("selected_sessions." + key, null);
    }

    public static SessionStore openSelected(Context context, String key) {
        String name = getSelectedName(context, key);
        // With no recorded selection the name "Default" is used; it appears in the session map
        // only once a value is written to it.
        if (name == null) name = "Default";
        return new SessionStore(context, key, name);
    }

    public static SessionStore open(Context context, String key, String sessionName) {
        return new SessionStore(context, key, sessionName);
    }

    /** List available sessions for a key without instantiating an instance */
    public static List<String> listNames(Context context, String key) {
        // Reads preferences directly, so it works before the cache is loaded; because apply()
        // updates the in-memory preferences at once, sessions saved through the cache are listed.
        SharedPreferences prefs = context.getSharedPreferences("session_prefs", Context.MODE_PRIVATE);
        String json = prefs.getString("sessions", null);
        if (json != null) {
            Type type = new TypeToken<HashMap<String, HashMap<String, HashMap<String, String>>>>(){}.getType();
            HashMap<String, HashMap<String, HashMap<String, String>>> all = gson.fromJson(json, type);
            HashMap<String, HashMap<String, String>> sessions = all.get(key);
            if (sessions != null) {
                // Names come back in HashMap order, which is neither sorted nor creation order.
                return new ArrayList<>(sessions.keySet());
            }
        }
        return new ArrayList<>();
    }

    /** Create a new named session for a key. Returns null if it already exists. */
    public static SessionStore create(Context context, String key, String sessionName) {
        ensureLoaded(context);
        HashMap<String, HashMap<String, String>> sessions = sessionsCache.get(key);
        // An existing name returns null and leaves that session's settings untouched.
        if (sessions != null && sessions.containsKey(sessionName)) return null;
        if (sessions == null) {
            sessions = new HashMap<>();
            sessionsCache.put(key, sessions);
        }
        sessions.put(sessionName, new HashMap<>());
        saveSessions(context);
        saveSelected(context, key, sessionName);
        // The new instance's loadSessions returns at once because ensureLoaded already filled the
        // cache.
        return new SessionStore(context, key, sessionName);
    }

    public boolean duplicate(String sessionName) {
        HashMap<String, HashMap<String, String>> sessions = sessionsForKey();
        AppPrefs.logDebug(!sessions.containsKey(this.name) + " - " + sessions.containsKey(sessionName));
        // The source must exist in the map: a session opened but never written to is absent, so
        // for example duplicate("Copy") on an unused "Default" returns false.
        if (sessions.containsKey(this.name) && !sessions.containsKey(sessionName)) {
            HashMap<String, String> entries = sessions.get(this.name);
            // Copies into a new HashMap so later edits to either session do not affect the other;
            // the copy then becomes the selected session.
            sessions.put(sessionName, new HashMap<>(entries != null ? entries : new HashMap<>()));
            saveSessions(appContext);
            saveSelected(appContext, key, sessionName);
            return true;
        }
        AppPrefs.logDebug("Here");
        return false; // original not found or new name exists
    }

    public boolean rename(String newName) {
        HashMap<String, HashMap<String, String>> sessions = sessionsForKey();
        // Checked first, so renaming to any existing name, including this session's own name,
        // returns false without change.
        if (sessions.containsKey(newName)) return false; // conflict
        if (sessions.containsKey(this.name)) {
            // The map is moved to the new name, but this instance's name field stays as before, so
            // later calls through it address the old name; open a new instance for the renamed
            // session.
            sessions.put(newName, sessions.remove(this.name));
            saveSessions(appContext);
            // Update selected pointer if this session is selected
            String selected = getSelectedName(appContext, key);
            // The selection moves only when this session was the selected one.
            if (this.name.equals(selected)) {
                saveSelected(appContext, key, newName);
            }
            return true;
        }
        return false; // original not found
    }

    public void delete() {
        HashMap<String, HashMap<String, String>> sessions = sessionsForKey();
        // Removes the session from the cache and saves; the selected-session entry for the key is
        // left as it was.
        sessions.remove(this.name);
        saveSessions(appContext);
    }

    /** Store any value as a string under the current named session */
    public void setValue(String key, Object value) { setString(key, String.valueOf(value)); }

    /**
     * Through currentEntries, writing to a name not yet in the map creates that session; each
     * write then re-saves the whole cache.
     */
    public void setString(String key, String value) {
        HashMap<String, String> map = currentEntries();
        map.put(key, value);
        saveSessions(appContext);
    }

    /** Get a string value from the current named session */
    public String getValue(String key) {
        // Reading creates nothing: a missing session or setting gives null.
        HashMap<String, HashMap<String, String>> sessions = sessionsForKey();
        HashMap<String, String> map = sessions.get(this.name);
        return (map != null) ? map.get(key) : null;
    }

    /** Print all key-value pairs of the current named session */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        HashMap<String, HashMap<String, String>> sessions = sessionsForKey();
        HashMap<String, String> map = sessions.get(this.name);

        if (map != null) {
            // Emits one "name = value" line per setting, in HashMap order.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                sb.append(entry.getKey())
                        .append(" = ")
                        .append(entry.getValue())
                        .append("\n");
            }
        } else {
            sb.append("No session found with name: ").append(this.name);
        }
        return sb.toString();
    }

    /** Get currently active session name */
    public String getName() {
        return this.name;
    }
}
