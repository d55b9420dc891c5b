/*
 * Holds the rate dialog's settings: which buttons and title show, whether the dialog can be
 * cancelled, the target store and its texts. Each text getter returns the explicit string when one
 * is set and otherwise loads the default resource id through Context.getString.
 */
package hotchemi.android.rate;

import android.content.Context;
import android.view.View;

import java.lang.ref.Reference;

import rating.RatingListener;
import rating.StoreType;

final class RateOptions {

  /**
   * The defaults show the neutral button, the negative button and the title, leave the dialog not
   * cancelable and target Google Play.
   */
  private boolean showNeutral = true;

  private boolean showNegative = true;

  private boolean showTitle = true;

  private boolean cancelable = false;

  private StoreType store = StoreType.GOOGLEPLAY;

  /**
   * Default string resource ids, used only while the matching text field is null.
   */
  private int titleRes = RateResources.string.rate_dialog_title;

  private int messageRes = RateResources.string.rate_dialog_message;

  private int okRes = RateResources.string.rate_dialog_ok;

  private int cancelRes = RateResources.string.rate_dialog_cancel;

  private int noRes = RateResources.string.rate_dialog_no;

  private View customView;

  private String titleText = null;

  private String messageText = null;

  private String okText = null;

  private String cancelText = null;

  private String noText = null;

  /**
   * Holds the listener's referent; only getListener reads it.
   */
  private Reference activityRef;

  public boolean isCancelable() {
    return cancelable;
  }

  /**
   * Returns null when no reference is set or its referent has been cleared; otherwise returns the
   * referent cast to RatingListener, which throws if it is another type.
   */
  public RatingListener getListener() {
    if (activityRef != null) {
      return (RatingListener) activityRef.get();
    }
    return null;
  }

  public String getMessage(Context context) {
    return messageText == null ? context.getString(messageRes) : messageText;
  }

  public String getNoText(Context context) {
    return noText == null ? context.getString(noRes) : noText;
  }

  public String getCancelText(Context context) {
    return cancelText == null ? context.getString(cancelRes) : cancelText;
  }

  public String getOkText(Context context) {
    return okText == null ? context.getString(okRes) : okText;
  }

  public StoreType getStore() {
    return store;
  }

  public String getTitle(Context context) {
    return titleText == null ? context.getString(titleRes) : titleText;
  }

  public View getCustomView() {
    return customView;
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  public void setShowNeutral(boolean showNeutral) {
    this.showNeutral = showNeutral;
  }

  public boolean isShowNegative() {
    return showNegative;
  }

  public boolean isShowNeutral() {
    return showNeutral;
  }

  public boolean isShowTitle() {
    return showTitle;
  }

}
