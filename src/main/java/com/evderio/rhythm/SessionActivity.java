/*
 * Manages the named sessions saved for one taal, whose name comes from the "taalName" extra. The
 * names are loaded from SessionStore into sessionNames and shown in a TextSelectAdapter with the
 * taal's current session checked. A tap stores that choice, a long press offers rename, duplicate
 * or delete, and the floating button creates a session. Rename, duplicate and create change the
 * list only when the store call succeeds, and all three ignore a name that is empty after
 * trimming. Back opens PlayerActivity with the taal and raags extras carried over, then finishes
 * this screen.
 */
package com.evderio.rhythm;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.TextSelectAdapter;
import base.BaseActivity;
import app.ui.InstrumentSettings;
import app.ui.SessionStore;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.evderio.rhythm.model.Taal;

import java.util.List;

public class SessionActivity extends BaseActivity {

    private List<String> sessionNames;
    private TextSelectAdapter adapter;
    /**
     * Assigned only in getSubtitleText; onCreate reads it after super.onCreate, so it stays null
     * if the subtitle was not requested first.
     */
    private String taalName;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_session;
    }

    @Override
    protected String getTitleText() {
        return "Session Manager";
    }

    @Override
    public String getSubtitleText(){
        taalName = getIntent().getStringExtra("taalName");

        return taalName;
    }

    @Override
    protected boolean isKeepScreenOnEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The taal's settings supply the session currently in use, which the adapter shows as
        // selected.
        InstrumentSettings taalData = new InstrumentSettings(context, taalName);
        sessionNames = SessionStore.listNames(context, taalName);

        RecyclerView listView = findViewById(R.id.sessionRecyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        listView.setLayoutManager(layoutManager);
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.addItemDecoration(new DividerItemDecoration(context, layoutManager.getOrientation()));

        adapter = new TextSelectAdapter(context, sessionNames, taalData.getSessionName());
        adapter.setListener(new TextSelectAdapter.TextSelectListener() {
            @Override
            public void onSelect(String name) {
                // Saves the choice for this taal, then moves the check mark.
                SessionStore.saveSelected(context, taalName, name);
                adapter.setSelected(name);
            }

            @Override
            public void onLongSelect(String name) {
                new MaterialDialog.Builder(context)
                        .title("Choose Action")
                        .items("Rename", "Duplicate", "Delete")
                        .itemsCallback((dialog, view, which, text) -> handleActionSelected(name, dialog, view, which, text))
                        .backgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
                        .show();
            }

            private void handleActionSelected(String name, MaterialDialog dialog, View itemView, int position, CharSequence text) {
                // The indices follow the order of the dialog items: 0 Rename, 1 Duplicate, 2
                // Delete.
                if (position == 0) {
                    showRenameDialog(name);
                } else if (position == 1) {
                    showDuplicateDialog(name);
                } else if (position == 2) {
                    confirmDelete(name);
                }
            }
        });

        listView.setAdapter(adapter);


        FloatingActionButton addButton = findViewById(R.id.fabAdd);
        addButton.setImageDrawable(new IconicsDrawable(context).icon(FontAwesome.Icon.faw_plus).color(Color.WHITE).sizeRes(R.dimen.icon_size_large));
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showCreateDialog();
            }
        });

        // Registered without a lifecycle owner; back always leads to the player instead of the
        // previous screen.
        getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                openPlayer();
            }
        });
    }

    private void confirmDelete(String name) {
        new MaterialDialog.Builder(context)
                .title("Deleting: " + name)
                .content("Are you sure you want to delete?")
                .positiveText("Delete")
                .onPositive((dialog, which) -> onDeleteConfirmed(name, dialog, which))
                .negativeText("Cancel")
                .backgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
                .show();
    }

    private void onDeleteConfirmed(String name, MaterialDialog dialog, DialogAction which) {
        deleteSession(name);
    }

    private void deleteSession(String name) {
        // The selected session cannot be deleted; a message is shown and nothing changes.
        if (name.equals(adapter.getSelected())) {
            showMessage("Attention", getString(R.string.cannot_delete_active_session));
            return;
        }

        // A name not in the list is skipped without touching the store.
        int pos = sessionNames.indexOf(name);
        if (pos != -1) {
            SessionStore store = SessionStore.open(context, taalName, name);
            store.delete();

            // The list and the adapter both drop the same position.
            sessionNames.remove(pos);
            adapter.removeItem(pos);
        }
    }

    private void showDuplicateDialog(String name) {
        new MaterialDialog.Builder(context)
                .title("Duplicating: " + name)
                .content("Enter name for duplicated session")
                .input(null, name + " Copy", (dialog, input) -> duplicateSession(name, dialog, input))
                .positiveText("Duplicate")
                .negativeText("Cancel")
                .backgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
                .show();
    }

    private void duplicateSession(String name, MaterialDialog dialog, CharSequence input) {
        String newName = input.toString().trim();
        if (newName.isEmpty()) {
            return;
        }

        SessionStore session = SessionStore.open(context, taalName, name);
        // duplicate returns false when the name exists, which shows the exists message. On success
        // the copy is appended and checked in the adapter.
        if (session.duplicate(newName)) {
            sessionNames.add(newName);
            adapter.setSelected(newName);
        } else {
            showMessage("Attention", getString(R.string.session_name_exists));
        }
    }

    private void showRenameDialog(String name) {
        new MaterialDialog.Builder(context)
                .title("Rename Session")
                .input(null, name, (dialog, input) -> renameSession(name, dialog, input))
                .positiveText("Rename")
                .negativeText("Cancel")
                .backgroundColor(ContextCompat.getColor(context, R.color.colorBlue))
                .show();
    }

    private void renameSession(String name, MaterialDialog dialog, CharSequence input) {
        String newName = input.toString().trim();
        if (newName.isEmpty()) {
            return;
        }

        // Renaming a name not in the list does nothing.
        int pos = sessionNames.indexOf(name);
        if (pos != -1) {
            SessionStore store = SessionStore.open(context, taalName, name);
            if (store.rename(newName)) {
                // Replaced at the same index, so the row keeps its place.
                sessionNames.set(pos, newName);
                // The check mark follows the renamed session only when it was the selected one.
                adapter.setSelected(name.equals(adapter.getSelected()) ? newName : adapter.getSelected());
            } else {
                showMessage("Attention", getString(R.string.session_name_exists));
            }
        }
    }

    private void openPlayer() {
        Intent i = new Intent(context, PlayerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The taal and raags arrive with this intent and are passed through unchanged, so the
        // player reopens on the same taal.
        i.putExtra("taal", (Taal) getIntent().getParcelableExtra("taal"));
        i.putExtra("raags", getIntent().getParcelableArrayListExtra("raags"));
        startActivity(i);
        finish();
    }

    private void showCreateDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title("New Session")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                .input(null, "", (d, input) -> createSession(d, input))
                .positiveText("Create")
                .negativeText("Cancel")
                .build();

        dialog.show();
        dialog.setOnShowListener(d -> focusInput(dialog, d));
    }

    /**
     * Focuses the input box, keeps the keyboard visible for the dialog window and forces it open;
     * does nothing if the dialog has no input field.
     */
    private void focusInput(MaterialDialog dialog, DialogInterface d) {
        View input = dialog.getInputEditText();
        if (input != null) {
            input.requestFocus();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            InputMethodManager imm = (InputMethodManager) context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }

    private void createSession(MaterialDialog dialog, CharSequence input) {
        String name = input.toString().trim();
        if (name.isEmpty()) {
            return;
        }

        // A null from create is taken as an existing name. Otherwise the name is appended and
        // checked.
        if (SessionStore.create(context, taalName, name) == null) {
            showMessage("Attention", getString(R.string.session_name_exists));
        } else {
            sessionNames.add(name);
            adapter.setSelected(name);
        }
    }


    @Override
    public void onSelectionChanged(int id) {

    }
}
