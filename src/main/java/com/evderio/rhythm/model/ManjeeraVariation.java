/*
 * Turns a manjeera beat pattern into a JSON track of tick-stamped note events. Each pattern entry
 * fills one beat of QUARTER_TICK ticks; a one-character entry plays on the beat, and a longer
 * entry splits the beat evenly among its characters. Symbols become note names through the notes
 * table, and an end-of-track event closes the track one beat after the last entry.
 */
package com.evderio.rhythm.model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManjeeraVariation {
       int matra;
       String name;
       String[] pattern;
       /**
        * Maps pattern symbols to note names; a symbol not in the table yields a null note name.
        */
       transient HashMap<String, String> notes = new HashMap<>();
       private int QUARTER_TICK = 480;

       public ManjeeraVariation() {
              notes.put("x", "close");
              notes.put("o", "soft");
       }

       /**
        * Wraps one note in a single-element array under its tick, giving the {tick, notes} entry
        * shape used for every track entry.
        */
       protected JSONObject addNoteToTick(int tick, String noteName, int velocity, String type) {
              JSONArray notes = new JSONArray();
              notes.put(getNoteObject(noteName, velocity, type));

              return getNotesByTick(tick, notes);
       }

       protected JSONObject addNoteToTick(int tick, String noteName, int velocity) {
              return addNoteToTick(tick, noteName, velocity, "NoteOnEvent");
       }

       public String getFormattedName() {
              return name + " (" + matra + " beats)";
       }

       public int getMatra() {
              return matra;
       }

       public String getName() {
              return name;
       }

       protected JSONObject getNoteObject(String noteName, int velocity, String type) {
              JSONObject noteObj = new JSONObject();
              try {
                     noteObj.put("note_name", noteName);
                     // A negative velocity stands for no velocity, as used by the end-of-track
                     // event.
                     noteObj.put("velocity", velocity < 0 ? null : velocity);
                     noteObj.put("event", type);
              } catch (JSONException e) {
                     e.printStackTrace();
              }

              return noteObj;
       }

       protected JSONObject getNotesByTick(int tick, JSONArray notesArray) {
              JSONObject obj = new JSONObject();
              try {
                     obj.put("tick", tick);
                     obj.put("notes", notesArray);
              } catch (JSONException e) {
                     e.printStackTrace();
              }

              return obj;
       }

       public JSONArray getPattern() {
              JSONArray trackNotes = new JSONArray();
              for (int i = 0; i < this.pattern.length; i++) {
                     int tick = i * QUARTER_TICK;
                     String symbol = pattern[i];

                     // Empty or one-character symbols take the whole beat.
                     if (symbol.length() <= 1) {
                            trackNotes.put(addNoteToTick(tick, notes.get(symbol), 100));
                     } else {
                            String[] symbolArray = symbol.split("");
                            // Example: pattern [x, xo] gives x at 0, then x at 480 and o at
                            // 480+240 = 720, with the end event at 2*480 = 960. Integer division
                            // drops remainders, so seven characters get 68 ticks each.
                            int tickWithin = QUARTER_TICK / symbolArray.length;
                            int t = 0;
                            for (int j = 0; j < symbolArray.length; j++, t += tickWithin) {
                                   trackNotes.put(addNoteToTick(tick + t, notes.get(symbolArray[j]), 100));
                            }
                     }
              }

              trackNotes.put(
                      addNoteToTick(pattern.length * QUARTER_TICK, null, -1, "EndOfTrackEvent")
              );

              return trackNotes;
       }
}
