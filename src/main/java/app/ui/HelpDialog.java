/*
 * Shows a fixed, one-button help dialog that lists the swar letters with their names and explains
 * the octave marks, the rest sign and the editing controls.
 */
package app.ui;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Explains how the swar editor's note symbols read.
 */
public class HelpDialog {

    private final Context context;

    public HelpDialog(Context context) {
        this.context = context;
    }

    /**
     * Nothing is reported back: OK has no handler, and the text is built from constants each time
     * the dialog is shown.
     */
    public void show() {
        new MaterialDialog.Builder(context)
                .title("Notes")
                .content("S r R g G M M# P d D n N\n"
                        + "Sa, komal Re, Re, komal Ga, Ga, Ma, teevra Ma, Pa, komal Dha, Dha, komal Ni, Ni.\n\n"
                        + "' after a note raises it an octave (S' is the upper Sa), "
                        + ", before a note lowers it an octave (,N is the lower Ni).\n\n"
                        + "- is a rest.\n\n"
                        + "Tap a note to pick another, use the arrows to step, the bin to delete it "
                        + "and + to add a note at the end. Reset restores the raag's own notes.")
                .positiveText("OK")
                .show();
    }
}
