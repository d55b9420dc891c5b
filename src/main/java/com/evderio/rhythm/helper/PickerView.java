/*
 * Lets the user choose one string from a list, either by stepping with the previous and next
 * buttons or by tapping the value to open a single-choice dialog. Every selection path ends in
 * applySelection, which shows the text at the selected index, recalculates which step buttons are
 * enabled and, if asked, reports the choice to the callback. While the picker is disabled, taps
 * and applySelection are swallowed and reported through onDisabledClick instead. Items must be set
 * before a selection is shown, because the text is read from the list at the selected index.
 */
package com.evderio.rhythm.helper;

import com.mikepenz.iconics.IconicsDrawable;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.button.MaterialButton;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.evderio.rhythm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picker that steps through a list of string items or picks one from a dialog
 */
public class PickerView extends LinearLayout {
       /**
        * Receives the chosen index and its string, or a notice that the picker was used while
        * disabled.
        */
       public interface SelectionCallback {
              void onIndexSelected(int index, String value);

              void onDisabledClick();
       }

       /**
        * Style constants for setButtonIconType; any value other than ARROW_ICON_TYPE gives the
        * minus and plus icons.
        */
       public static int ARROW_ICON_TYPE = 0;
       public static int PLUS_ICON_TYPE = 1;
       private List<String> items = new ArrayList<>();
       private SelectionCallback callback;
       /**
        * Index into items; starts at 0 and is not bounds-checked when set through applySelection.
        */
       private int selectedIndex;
       private TextView valueText;
       private MaterialButton previousButton;
       private MaterialButton nextButton;
       /**
        * Gates taps and applySelection only; it does not change the buttons' own enabled state.
        */
       private boolean enabled = true;

       public PickerView(Context context, AttributeSet attrs) {
              super(context, attrs);

              init();
       }

       private void init() {
              View view = inflate(getContext(), R.layout.view_picker, this);
              valueText = view.findViewById(R.id.picker_value);
              valueText.setText("");
              valueText.setOnClickListener(v -> showItemsDialog());

              previousButton = view.findViewById(R.id.picker_previous);
              nextButton = view.findViewById(R.id.picker_next);

              previousButton.setOnClickListener(v -> selectPrevious());
              nextButton.setOnClickListener(v -> selectNext());

              setButtonIconType(ARROW_ICON_TYPE);
              // With no items yet, both step buttons start disabled.
              updateButtons();
       }

       /**
        * Returns true when the action should be dropped, notifying the callback first so the host
        * can react.
        */
       private boolean consumeIfDisabled() {
              if (!enabled) {
                     if (callback != null) {
                            callback.onDisabledClick();
                     }
                     return true;
              }
              return false;
       }

       private void updateButtons() {
              if (items.isEmpty()) {
                     previousButton.setEnabled(false);
                     nextButton.setEnabled(false);
              } else {
                     previousButton.setEnabled(true);
                     nextButton.setEnabled(true);
              }
              // These two checks decide the final state over the branch above: with 3 items, index
              // 1 enables both buttons, index 2 disables next and index 0 disables previous; with
              // an empty list size-1 is -1, so both end up disabled.
              if (selectedIndex >= items.size() - 1) {
                     nextButton.setEnabled(false);
              } else {
                     nextButton.setEnabled(true);
              }

              if (selectedIndex <= 0) {
                     previousButton.setEnabled(false);
              } else {
                     previousButton.setEnabled(true);
              }
       }

       private void showItemsDialog() {
              // A single-item list has nothing else to pick, so no dialog opens; this runs before
              // the disabled check, so onDisabledClick is not fired either.
              if (items.size() == 1) return;
              if (consumeIfDisabled()) return;

              new MaterialDialog.Builder(getContext())
                      .items(items)
                      .itemsCallbackSingleChoice(selectedIndex, new MaterialDialog.ListCallbackSingleChoice() {
                             @Override
                             public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                    // Re-picking the current item fires no callback.
                                    if (position != selectedIndex) {
                                           setSelectedIndex(position);
                                    }

                                    return true;
                             }
                      })
                      .show();
       }

       private void selectNext() {
              // Uses the same bounds as updateButtons, so stepping never moves past either end.
              if (selectedIndex >= items.size() - 1) return;
              setSelectedIndex(selectedIndex + 1);
       }

       private void selectPrevious() {
              if (selectedIndex <= 0) return;
              setSelectedIndex(selectedIndex - 1);

       }

       private void updateText() {
              valueText.setText(items.get(selectedIndex));
       }

       /**
        * Position must be a valid index of items, since both the text and the callback read
        * items.get(position); pass false for triggerCallback to change the selection silently.
        */
       public void applySelection(int position, boolean triggerCallback) {
              if (consumeIfDisabled()) return;

              selectedIndex = position;
              updateText();
              updateButtons();

              if (callback != null && triggerCallback) {
                     callback.onIndexSelected(position, items.get(position));
              }
       }

       /**
        * Returns the live list, so outside changes appear without refreshing the text or buttons.
        */
       public List<String> getItems() {
              return items;
       }

       public int getSelectedIndex() {
              return selectedIndex;
       }

       public void setButtonIconType(int type) {
              FontAwesome.Icon prev = type == ARROW_ICON_TYPE ? FontAwesome.Icon.faw_arrow_left : FontAwesome.Icon.faw_minus;
              FontAwesome.Icon next = type == ARROW_ICON_TYPE ? FontAwesome.Icon.faw_arrow_right : FontAwesome.Icon.faw_plus;
              previousButton.setIcon(new IconicsDrawable(getContext())
                      .icon(prev)
                      .color(Color.WHITE)
                      .sizeRes(R.dimen.action_bar_icon_size));
              nextButton.setIcon(new IconicsDrawable(getContext())
                      .icon(next)
                      .color(Color.WHITE)
                      .sizeRes(R.dimen.action_bar_icon_size));
       }

       public void setCallback(SelectionCallback callback) {
              this.callback = callback;
       }

       public void setIsEnabled(boolean enabled) {
              this.enabled = enabled;
       }

       /**
        * Appends to the current items instead of replacing them; the list must end up non-empty
        * because updateText reads the selected index.
        */
       public void setItems(List<String> newItems) {
              items.addAll(newItems);
              updateText();
              updateButtons();
       }

       /**
        * Always notifies the callback; the step buttons and the dialog go through here.
        */
       public void setSelectedIndex(int index) {
              applySelection(index, true);
       }
}
