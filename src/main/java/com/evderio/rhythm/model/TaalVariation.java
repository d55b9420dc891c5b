/*
 * Describes one variation of a taal: display name, bol text, premium flag, tempo and the name of a
 * JSON pattern file in the tabla assets folder. getPattern reads that file through AssetFileHelper
 * on every call and parses it into a JSONArray of track events. Fields are parceled in a fixed
 * order so that Taal can write its variations as a typed list.
 */
package com.evderio.rhythm.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.ui.AssetFileHelper;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TaalVariation implements Parcelable {
       private String name;
       private String bol;
       private boolean premium;
       private String filename;
       private int tempo;

       public TaalVariation() {
       }

       // Builds the asset path, so a filename x.json gives patterns/tabla/x.json.
       private String getFilePath() {
              return "patterns/tabla/" + filename;
       }

       public String getBol() {
              return bol;
       }

       public String getFilename() {
              return filename;
       }

       public String getName() {
              return name;
       }

       // Returns an empty array when the file content is not valid JSON, so callers see no notes
       // instead of an exception.
       public JSONArray getPattern(Context context) {
              AssetFileHelper assetHelper = new AssetFileHelper(context);
              JSONArray trackNotes = new JSONArray();

              try {
                     trackNotes = new JSONArray(assetHelper.readFile(getFilePath(), true));
              } catch (JSONException e) {
                     e.printStackTrace();
              }

              return trackNotes;
       }

       public int getTempo() {
              return tempo;
       }

       public boolean isPremium() {
              return premium;
       }

       public static final Creator<TaalVariation> CREATOR = new Creator<TaalVariation>() {
              @Override
              public TaalVariation createFromParcel(Parcel in) {
                     return new TaalVariation(in);
              }

              @Override
              public TaalVariation[] newArray(int size) {
                     return new TaalVariation[size];
              }
       };

       @Override
       public int describeContents() {
              return 0;
       }

       @Override
       public void writeToParcel(Parcel dest, int flags) {
              dest.writeString(name);
              dest.writeString(bol);
              dest.writeByte(premium ? (byte) 1 : (byte) 0);
              dest.writeString(filename);
              dest.writeInt(tempo);
       }

       protected TaalVariation(Parcel in) {
              name = in.readString();
              bol = in.readString();
              premium = in.readByte() != 0;
              filename = in.readString();
              tempo = in.readInt();
       }
}
