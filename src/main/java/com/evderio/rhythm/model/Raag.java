/*
 * Holds a raag's name with its aroha and avaroha note strings, and turns one of them into a JSON
 * track of tick-stamped note events. NotationParser converts the strings into note lists;
 * getPattern places one note per QUARTER_TICK and appends an end-of-track event. selectedNotesType
 * chooses which string the selected-type getters, setters and getPattern() act on. Instances are
 * passed as Parcelables, and the order writeToParcel uses must match both readers.
 */
package com.evderio.rhythm.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.instrument.NotationParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Raag implements Parcelable {
       public final static int RAAG_AROHA = 0;
       public final static int RAAG_AVAROHA = 1;

       public final static String RAAG_AROHA_TEXT = "Aroha";
       public final static String RAAG_AVAROHA_TEXT = "Avaroha";

       private String name;
       private String aroha;
       private String avaroha;
       private int QUARTER_TICK = 480;
       private int selectedNotesType = RAAG_AROHA;
       private NotationParser swar = new NotationParser();

       public Raag() {
       }

       @SuppressWarnings("WeakerAccess")
       public Raag(String name, String aroha, String avaroha) {
              this.name = name;
              this.aroha = aroha;
              this.avaroha = avaroha;
       }

       /**
        * Collects the note_name of every NoteOnEvent in the generated pattern for the given type,
        * in first-seen order; the end-of-track entry is skipped by the event check.
        */
       private List<String> getUniqueNotesByType(int type) {
              List<String> notes = new ArrayList<>();
              JSONArray aroha = getPattern(type);

              for (int i = 0; i < aroha.length(); i++) {
                     JSONObject obj = aroha.optJSONObject(i);
                     JSONArray set = obj.optJSONArray("notes");

                     for (int j = 0; j < set.length(); j++) {
                            JSONObject note = set.optJSONObject(j);
                            if (note.optString("event").equals("NoteOnEvent")) {
                                   String name = note.optString("note_name");
                                   if (!notes.contains(name)) {
                                          notes.add(name);
                                   }
                            }
                     }
              }

              return notes;
       }

       /**
        * Uses parseNotation, while the public getSwars() uses splitTokens; getPattern relies on
        * this parsed form.
        */
       private List<String> getSwars(int type) {
              return (type == RAAG_AROHA)
                      ? swar.parseNotation(aroha)
                      : swar.parseNotation(avaroha);
       }

       @SuppressWarnings("unused")
       public String getAroha() {
              return aroha;
       }

       @SuppressWarnings("unused")
       public String getAvaroha() {
              return avaroha;
       }

       public String getName() {
              return name;
       }

       public JSONArray getPattern() {
              return getPattern(selectedNotesType);
       }

       /**
        * Produces one entry per parsed note at i*480 ticks, plus one end-of-track entry, so
        * notesArray.size()+1 entries in all.
        */
       public JSONArray getPattern(int type) {
              JSONArray set = new JSONArray();
              List<String> notesArray = getSwars(type);

              for (int i = 0; i < notesArray.size() + 1; i++) {
                     int tick = i * QUARTER_TICK;
                     // Only the final end-of-track entry reaches here. For 7 notes the notes sit
                     // on ticks 0 to 2880 and the end event on (7+12)*480 = 9120, leaving 12 extra
                     // quarters after the last note.
                     if (i >= notesArray.size()) {
                            tick = (i + 12) * QUARTER_TICK;
                     }
                     JSONArray notes = new JSONArray();

                     JSONObject noteObj = new JSONObject();
                     try {
                            if (i == notesArray.size()) {
                                   noteObj.put("note_name", null);
                                   noteObj.put("velocity", null);
                                   noteObj.put("event", "EndOfTrackEvent");
                            } else {
                                   String noteName = notesArray.get(i);
                                   int velocity = 100;
                                   // A note starting with X becomes a silent event: velocity 0 and
                                   // the first note's name, so the slot keeps its tick without an
                                   // audible note.
                                   if (noteName.startsWith("X")) {
                                          velocity = 0;
                                          noteName = notesArray.get(0);
                                   }

                                   noteObj.put("note_name", noteName);
                                   noteObj.put("velocity", velocity);
                                   noteObj.put("event", "NoteOnEvent");
                            }
                     } catch (JSONException e) {
                            e.printStackTrace();
                     }
                     notes.put(noteObj);

                     JSONObject notesByTick = new JSONObject();
                     try {
                            notesByTick.put("tick", tick);
                            notesByTick.put("notes", notes);
                     } catch (JSONException e) {
                            e.printStackTrace();
                     }

                     set.put(notesByTick);
              }

              return set;
       }

       public int getSelectedNotesType() {
              return selectedNotesType;
       }

       @SuppressWarnings("WeakerAccess")
       public String getSelectedNotesTypeString() {
              // Compares against 0, so any value other than RAAG_AROHA reports Avaroha.
              return selectedNotesType == 0 ? RAAG_AROHA_TEXT : RAAG_AVAROHA_TEXT;
       }

       public String getSelectedNotesTypeValue() {
              return (selectedNotesType == RAAG_AROHA) ? aroha : avaroha;
       }

       public ArrayList<String> getSwars() {
              return (selectedNotesType == RAAG_AROHA)
                      ? swar.splitTokens(aroha)
                      : swar.splitTokens(avaroha);
       }

       /**
        * Merges the notes of both aroha and avaroha whatever the selected type, dropping
        * duplicates and keeping aroha's notes first.
        */
       public List<String> getUniqueNotes() {
              List<String> notes = new ArrayList<>();
              notes.addAll(getUniqueNotesByType(0));
              notes.addAll(getUniqueNotesByType(1));

              List<String> filteredNotes = new ArrayList<>();

              for (String note : notes) {
                     if (!filteredNotes.contains(note)) {
                            filteredNotes.add(note);
                     }
              }

              return filteredNotes;
       }

       public static final Creator<Raag> CREATOR = new Creator<Raag>() {
              @Override
              public Raag createFromParcel(Parcel in) {
                     return new Raag(in);
              }

              @Override
              public Raag[] newArray(int size) {
                     return new Raag[size];
              }
       };

       public void setAroha(String aroha) {
              this.aroha = aroha;
       }

       public void setAvaroha(String avaroha) {
              this.avaroha = avaroha;
       }

       public void setSelectedNotesType(int selectedNotesType) {
              this.selectedNotesType = selectedNotesType;
       }

       /**
        * Whatever the parameter name, writes to whichever string the selected type points at.
        */
       @SuppressWarnings("unused")
       public void setSelectedNotesTypeValue(String aroha) {
              if (selectedNotesType == RAAG_AROHA) {
                     this.aroha = aroha;
              } else {
                     this.avaroha = aroha;
              }
       }

       /**
        * Stores the list back into the selected field as a single space-joined string.
        */
       public void setSwars(ArrayList<String> newSwars) {
              if (selectedNotesType == RAAG_AROHA) {
                     this.aroha = TextUtils.join(" ", newSwars);
              } else {
                     this.avaroha = TextUtils.join(" ", newSwars);
              }
       }

       @Override
       public int describeContents() {
              return 0;
       }

       @Override
       public void writeToParcel(Parcel dest, int flags) {
              // Field order here must match the Parcel constructor and readFromParcel exactly; the
              // parser is parceled along with the raag.
              dest.writeInt(QUARTER_TICK);
              dest.writeString(name);
              dest.writeString(aroha);
              dest.writeString(avaroha);
              dest.writeInt(selectedNotesType);
              dest.writeParcelable(swar, flags);
       }

       @SuppressWarnings("unused")
       protected Raag(Parcel in) {
              QUARTER_TICK = in.readInt();
              name = in.readString();
              aroha = in.readString();
              avaroha = in.readString();
              selectedNotesType = in.readInt();
              swar = in.readParcelable(NotationParser.class.getClassLoader());
       }

       /**
        * Reads the same layout as the Parcel constructor but refills this existing instance.
        */
       public void readFromParcel(Parcel dest) {
              QUARTER_TICK = dest.readInt();
              name = dest.readString();
              aroha = dest.readString();
              avaroha = dest.readString();
              selectedNotesType = dest.readInt();
              swar = dest.readParcelable(NotationParser.class.getClassLoader());
       }
}
