/*
 * Describes a taal by name and matra count, with premium and favourite flags and a list of
 * TaalVariation entries added through addVariation. getUniqueTablaNotesFromVariations loads each
 * variation's pattern from assets and gathers the distinct alt_name values of its note-on events.
 * The whole object, variations included, is passed as a Parcelable in a fixed field order.
 */
package com.evderio.rhythm.model;

import annotation.FieldMarker;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Taal implements Parcelable {
       private String name;
       private int matra;
       private boolean premium;
       @FieldMarker
       private boolean isFav;
       // The transient keyword does not affect parceling: writeToParcel writes this list
       // explicitly, and reading a parcel replaces it with a new list.
       private transient List<TaalVariation> variations = new ArrayList<>();

       @SuppressWarnings("WeakerAccess")
       public Taal() {
       }

       public Taal(String name, int matra) {
              this.name = name;
              this.matra = matra;
       }

       public void addVariation(TaalVariation variation) {
              variations.add(variation);
       }

       public int getMatra() {
              return matra;
       }

       public String getName() {
              return name;
       }

       // Reads every variation's asset file on each call; names are kept in first-seen order
       // across variations, and optString gives an empty string for a note with no alt_name, which
       // is then collected like any other name.
       public List<String> getUniqueTablaNotesFromVariations(Context context) {
              List<String> notes = new ArrayList<>();

              for (TaalVariation tv : variations) {
                     JSONArray aroha = tv.getPattern(context);

                     for (int i = 0; i < aroha.length(); i++) {
                            JSONObject obj = aroha.optJSONObject(i);
                            JSONArray set = obj.optJSONArray("notes");

                            for (int j = 0; j < set.length(); j++) {
                                   JSONObject note = set.optJSONObject(j);
                                   if (note.optString("event").equals("NoteOnEvent")) {
                                          String name = note.optString("alt_name");
                                          if (!notes.contains(name)) {
                                                 notes.add(name);
                                          }
                                   }
                            }
                     }
              }

              return notes;
       }

       // Throws IndexOutOfBoundsException for an index outside the list.
       public TaalVariation getVariation(int index) {
              return variations.get(index);
       }

       public List<TaalVariation> getVariations() {
              return variations;
       }

       public boolean isFav() {
              return isFav;
       }

       public boolean isPremium() {
              return premium;
       }

       public static final Creator<Taal> CREATOR = new Creator<Taal>() {
              @Override
              public Taal createFromParcel(Parcel in) {
                     return new Taal(in);
              }

              @Override
              public Taal[] newArray(int size) {
                     return new Taal[size];
              }
       };

       public void setFav(boolean fav) {
              isFav = fav;
       }

       @Override
       public int describeContents() {
              return 0;
       }

       @Override
       public void writeToParcel(Parcel dest, int flags) {
              dest.writeString(name);
              dest.writeInt(matra);
              dest.writeByte(premium ? (byte) 1 : (byte) 0);
              dest.writeTypedList(variations);
              dest.writeByte(isFav ? (byte) 1 : (byte) 0);
       }

       protected Taal(Parcel in) {
              name = in.readString();
              matra = in.readInt();
              premium = in.readByte() != 0;
              variations = in.createTypedArrayList(TaalVariation.CREATOR);
              isFav = in.readByte() != 0;
       }

       // Refills this instance in writeToParcel's order, replacing variations with a fresh list.
       public void readFromParcel(Parcel dest) {
              name = dest.readString();
              matra = dest.readInt();
              premium = dest.readByte() != 0;
              variations = dest.createTypedArrayList(TaalVariation.CREATOR);
              isFav = dest.readByte() != 0;
       }
}
