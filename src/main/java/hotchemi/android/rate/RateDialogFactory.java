/*
 * Assembles the rate dialog from RateOptions and ties its buttons to stored preferences. The
 * positive button opens a store page and opts out, the neutral button sets a remind date, and the
 * negative button opts out. These writes feed AppRater.shouldShowRate, which requires opt-in and
 * an elapsed remind date.
 */
package hotchemi.android.rate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import rating.StoreType;

abstract class RateDialogFactory {

  static Dialog buildDialog(Context context, RateOptions options) {
    AlertDialog.Builder builder = DialogThemes.createDialogBuilder(context);
    builder.setMessage(options.getMessage(context));

    // The title, custom view and the neutral and negative buttons are added only when the options
    // enable them.
    if (options.isShowTitle()) {
      builder.setTitle(options.getTitle(context));
    }

    builder.setCancelable(options.isCancelable());

    View customView = options.getCustomView();
    if (customView != null) {
      builder.setView(customView);
    }

    options.getListener();

    builder.setPositiveButton(options.getOkText(context), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Any store other than GOOGLEPLAY falls back to the Amazon Appstore intent.
        Intent intent = options.getStore() == StoreType.GOOGLEPLAY
            ? IntentHelper.createIntentForGooglePlay(context)
            : IntentHelper.createIntentForAmazonAppstore(context);
        context.startActivity(intent);
        // Opting out after the store opens keeps shouldShowRate from returning true again.
        RatePreferences.setOptOut(context, true);
      }
    });

    if (options.isShowNeutral()) {
      builder.setNeutralButton(options.getCancelText(context), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Sets the remind date from which AppRater counts remindDays.
          RatePreferences.setRemindDate(context);
        }
      });
    }

    if (options.isShowNegative()) {
      builder.setNegativeButton(options.getNoText(context), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          RatePreferences.setOptOut(context, true);
        }
      });
    }

    return builder.create();
  }
}
