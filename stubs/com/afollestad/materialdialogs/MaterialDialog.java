// Stand-in for com.afollestad.materialdialogs.MaterialDialog (material-dialogs 0.9.6.0, which needs
// support libraries no registry here serves): a small replacement on the platform's AlertDialog
// with only the Builder options and dialog members this app calls.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MaterialDialog extends AlertDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    /**
     * Called when a row is tapped; returning true moves the selection to it.
     */
    public interface ListCallbackSingleChoice {
        boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private int selectedIndex;
    private EditText input;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        this.selectedIndex = builder.selectedIndex;

        if (builder.title != null) setTitle(builder.title);
        if (builder.content != null) setMessage(builder.content);
        setCancelable(builder.cancelable);

        LinearLayout layout = new LinearLayout(builder.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        if (builder.items != null) {
            final boolean single = builder.singleChoiceCallback != null;
            final ListView list = new ListView(builder.context);
            list.setAdapter(new ArrayAdapter<>(builder.context,
                    single ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_1,
                    builder.items));
            if (single) {
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                if (selectedIndex >= 0) list.setItemChecked(selectedIndex, true);
            }
            list.setOnItemClickListener((parent, view, position, id) -> onItemClicked(list, view, position));
            layout.addView(list);
        }
        if (builder.inputCallback != null) {
            input = new EditText(builder.context);
            input.setHint(builder.inputHint);
            input.setText(builder.inputPrefill);
            if (builder.inputType != -1) input.setInputType(builder.inputType);
            layout.addView(input);
            layout.setPadding(pad, 0, pad, 0);
        }
        if (builder.checkBoxPrompt != null) {
            CheckBox box = new CheckBox(builder.context);
            box.setText(builder.checkBoxPrompt);
            box.setChecked(builder.checkBoxChecked);
            box.setOnCheckedChangeListener(builder.checkBoxListener);
            layout.addView(box);
            layout.setPadding(pad, 0, pad, 0);
        }
        if (layout.getChildCount() > 0) setView(layout);

        if (builder.positiveText != null) setButton(BUTTON_POSITIVE, builder.positiveText, (OnClickListener) null);
        if (builder.negativeText != null) setButton(BUTTON_NEGATIVE, builder.negativeText, (OnClickListener) null);
        if (builder.backgroundColor != null) {
            getWindow().setBackgroundDrawable(new InsetDrawable(new ColorDrawable(builder.backgroundColor), pad));
        }
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons report through the callbacks and close the dialog only with autoDismiss.
        Button positive = getButton(BUTTON_POSITIVE);
        if (positive != null) positive.setOnClickListener(v -> onButtonClicked(DialogAction.POSITIVE));
        Button negative = getButton(BUTTON_NEGATIVE);
        if (negative != null) negative.setOnClickListener(v -> onButtonClicked(DialogAction.NEGATIVE));
    }

    private void onItemClicked(ListView list, View view, int position) {
        CharSequence text = builder.items.get(position);
        if (builder.listCallback != null) {
            builder.listCallback.onSelection(this, view, position, text);
            if (builder.autoDismiss) dismiss();
        } else if (builder.singleChoiceCallback != null) {
            // This stub runs the single-choice callback on every tap, even when a positive button
            // is set. Material-dialogs, unlike this stub, waits for the positive button in that
            // case unless alwaysCallSingleChoiceCallback is set.
            if (builder.singleChoiceCallback.onSelection(this, view, position, text)) {
                selectedIndex = position;
                // Without a positive button the choice is final.
                if (builder.positiveText == null && builder.autoDismiss) dismiss();
            }
            // The list checks the tapped row itself; keep the check on the accepted selection.
            if (selectedIndex >= 0) list.setItemChecked(selectedIndex, true);
            else list.clearChoices();
        }
    }

    private void onButtonClicked(DialogAction which) {
        if (which == DialogAction.POSITIVE) {
            if (input != null) builder.inputCallback.onInput(this, input.getText());
            // The positive button here does not pass the selected row to the single-choice
            // callback, as material-dialogs does. Callers only get the choice from the taps
            // reported above or from getSelectedIndex.
            if (builder.onPositive != null) builder.onPositive.onClick(this, which);
        } else if (builder.onNegative != null) {
            builder.onNegative.onClick(this, which);
        }
        if (builder.autoDismiss) dismiss();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public EditText getInputEditText() {
        return input;
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected List<CharSequence> items;
        protected ListCallback listCallback;
        protected ListCallbackSingleChoice singleChoiceCallback;
        protected int selectedIndex = -1;
        protected CharSequence inputHint;
        protected CharSequence inputPrefill;
        protected InputCallback inputCallback;
        protected int inputType = -1;
        protected CharSequence checkBoxPrompt;
        protected boolean checkBoxChecked;
        protected CompoundButton.OnCheckedChangeListener checkBoxListener;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected SingleButtonCallback onPositive;
        protected SingleButtonCallback onNegative;
        protected boolean cancelable = true;
        protected boolean autoDismiss = true;
        protected Integer backgroundColor;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder items(Collection collection) {
            items = new ArrayList<>();
            for (Object item : collection) items.add(item.toString());
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = new ArrayList<>(Arrays.asList(items));
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder itemsCallbackSingleChoice(int selectedIndex, ListCallbackSingleChoice callback) {
            this.selectedIndex = selectedIndex;
            this.singleChoiceCallback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputCallback = callback;
            return this;
        }

        public Builder checkBoxPrompt(CharSequence prompt, boolean initiallyChecked, CompoundButton.OnCheckedChangeListener listener) {
            this.checkBoxPrompt = prompt;
            this.checkBoxChecked = initiallyChecked;
            this.checkBoxListener = listener;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
