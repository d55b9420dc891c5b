/*
 * Turns whitespace-separated sargam symbols into note names: leading commas lower and trailing
 * apostrophes raise the octave of a base note looked up in symbolToNote, which covers twelve notes
 * from C#4 to C5 plus a rest entry. The symbols array is a separate ordered palette used only by
 * indexOfSymbol. Only the map is carried through a Parcel.
 */
package app.instrument;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotationParser implements Parcelable {
    /**
     * Ordered palette of 37 note symbols across three octaves, with "-" last; parseNotation never
     * reads it.
     */
    String[] symbols = {
        "S", "r", "R", "g", "G", "M", "M#", "P", "d", "D", "n", "N", "S'", "r'", "R'", "g'", "G'",
        "M'", "M#'", "P'", "d'", "D'", "n'", "N'", "S''", "r''", "R''", "g''", "G''", "M''",
        "M#''", "P''", "d''", "D''", "n''", "N''", "S'''", "-"
    };

    /**
     * Maps each unprimed symbol to a note name whose last character is its octave digit, which
     * parseNotation relies on to shift octaves.
     */
    Map symbolToNote = new HashMap();

    {
        this.symbolToNote.put("S", "C#4");
        this.symbolToNote.put("r", "D4");
        this.symbolToNote.put("R", "D#4");
        this.symbolToNote.put("g", "E4");
        this.symbolToNote.put("G", "F4");
        this.symbolToNote.put("M", "F#4");
        this.symbolToNote.put("M#", "G4");
        this.symbolToNote.put("P", "G#4");
        this.symbolToNote.put("d", "A4");
        this.symbolToNote.put("D", "A#4");
        this.symbolToNote.put("n", "B4");
        this.symbolToNote.put("N", "C5");
        // The rest entry also ends in octave digit 4, so it goes through the same octave
        // arithmetic: "-'" yields "X5".
        this.symbolToNote.put("-", "X4");
    }

    // PRIVATE

    private int countChar(String s, char search) {
        // Counts every occurrence of search anywhere in s, not only a leading or trailing run.
        int counter = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == search) {
                counter++;
            }
        }
        return counter;
    }

    // PUBLIC

    public List parseNotation(String string) {
        // Splitting on runs of whitespace leaves an empty first token when the input starts with
        // whitespace, which the check below skips.
        String[] solfa = string.split("\\s+");

        List res = new ArrayList();

        for (String symbol : solfa) {
            // Skip empty symbols
            if (symbol == null || symbol.isEmpty()) {
                continue;
            }

            // Determine the octave offset
            int offset;
            // Commas are only looked for at the front and apostrophes only at the end; a token
            // with neither keeps octave 4 of its base note.
            if (symbol.charAt(0) == ',') {
                int lowerswaras = countChar(symbol, ',');
                // Each comma drops one octave: ",,S" counts 2, is cut to "S" and gets offset -2,
                // giving "C#2".
                offset = 0 - lowerswaras;
                symbol = symbol.substring(lowerswaras);
            } else if (symbol.charAt(symbol.length() - 1) == '\'') {
                // Each trailing apostrophe raises one octave: "M#''" gives offset 2 and is cut
                // back to "M#".
                offset = countChar(symbol, '\'');
                symbol = symbol.substring(0, symbol.length() - offset);
            } else {
                offset = 0;
            }

            // Look up the base note for the symbol
            String note = (String) this.symbolToNote.get(symbol);

            // Generate note base on offset
            int baseOctave = Integer.parseInt(note.substring(note.length() - 1));
            // The octave is read from the note's last character: "S''" looks up "C#4", base 4 plus
            // offset 2, and replacing the digit gives "C#6".
            res.add(note.replace(String.valueOf(baseOctave), String.valueOf(baseOctave + offset)));
        }
        return res;
    }

    /**
     * Returns the raw tokens with their commas and apostrophes and no lookup; unlike parseNotation
     * it keeps the empty first token for input starting with whitespace.
     */
    public ArrayList splitTokens(String tokens) {
        // Split the string into tokens using whitespace as the delimiter
        String[] tokenArray = tokens.split("\\s+");

        // Convert the array to an ArrayList of strings
        ArrayList<String> tokenList = new ArrayList<>(Arrays.asList(tokenArray));

        return tokenList;
    }

    // GETTERS

    public String[] getSymbols() {
        return this.symbols;
    }

    /**
     * Linear search of the palette; a symbol that is absent returns 0, the same index as "S".
     */
    public int indexOfSymbol(String symbol) {
        int res = 0;
        for (int i = 0; i < this.symbols.length; i++) {
            if (symbol.equals(this.symbols[i])) {
                res = i;
                break;
            }
        }
        return res;
    }

    // PARCELABLE

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The size goes first so the Parcel constructor knows how many key and value pairs to read
        // back in this order.
        dest.writeInt(this.symbolToNote.size());
        for (Object o : this.symbolToNote.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            dest.writeString((String) entry.getKey());
            dest.writeString((String) entry.getValue());
        }
    }

    public NotationParser() {}

    /**
     * Field initializers and the instance block run before this body, so the map starts filled and
     * is then replaced by exactly the entries read from the parcel.
     */
    protected NotationParser(Parcel in) {
        this.symbolToNote = new HashMap();
        int symbolToNoteSize = in.readInt();
        this.symbolToNote = new HashMap(symbolToNoteSize);
        for (int i = 0; i < symbolToNoteSize; i++) {
            String key = in.readString();
            String value = in.readString();
            this.symbolToNote.put(key, value);
        }
    }

    public static final Parcelable.Creator<NotationParser> CREATOR =
            new Parcelable.Creator<NotationParser>() {
                @Override
                public NotationParser createFromParcel(Parcel source) {
                    return new NotationParser(source);
                }

                @Override
                public NotationParser[] newArray(int size) {
                    return new NotationParser[size];
                }
            };
}
