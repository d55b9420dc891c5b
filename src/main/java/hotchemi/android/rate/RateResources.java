/*
 * Holds fixed resource ids for the rate dialog's strings and styles as static constants, grouped
 * in nested string and style classes.
 */
package hotchemi.android.rate;

public final class RateResources {

  /**
   * Private, so the holder cannot be instantiated.
   */
  private RateResources() {
    // Empty constructor.
  }

  public static final class string {

    public static final int rate_dialog_cancel = 2131755299;

    public static final int rate_dialog_message = 2131755300;

    public static final int rate_dialog_no = 2131755301;

    public static final int rate_dialog_ok = 2131755302;

    public static final int rate_dialog_title = 2131755303;

  }

  public static final class style {

    public static final int CustomButtonBarButtonStyle = 2131820842;

    public static final int CustomButtonBarStyle = 2131820843;

    /**
     * DialogThemes.getDialogTheme returns this only when isLollipopOrLater is true.
     */
    public static final int CustomLollipopDialogStyle = 2131820844;

  }
}
