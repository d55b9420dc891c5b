/*
 * Holds one list row's key, texts, trailing value and check state; after construction only the
 * title, description, value and checked flag can change, while the key and detail stay fixed.
 */
package settings;

/**
 * One row of a CheckListAdapter list. The key names the row; callers find rows by it (getKey) and
 * the instrument settings use it as the result extra name (getName).
 */
public class CheckItem {

    private String key;
    private String title;
    private String description;
    private String detail;
    private String value;
    private boolean checkable;
    private boolean checked;

    public CheckItem(String key, String title) {
        this(key, title, null);
    }

    public CheckItem(String key, String title, String description) {
        this(key, title, description, null, null);
    }

    /**
     * Delegates with null detail and value, then sets the two flags that every other constructor
     * leaves at false.
     */
    public CheckItem(String key, String title, String description, boolean checkable, boolean checked) {
        this(key, title, description, null, null);
        this.checkable = checkable;
        this.checked = checked;
    }

    public CheckItem(String key, String title, String description, String detail, String value) {
        this.key = key;
        this.title = title;
        this.description = description;
        this.detail = detail;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Returns the key as well, so a row's result extra is named exactly like the key used to find
     * it.
     */
    public String getName() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The subtitle is the description, which is null when the two-argument constructor was used.
     */
    public String getSubtitle() {
        return description;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The extra is the value text shown at the row's end, e.g. "80%" for a tanpura string volume.
     */
    public String getExtra() {
        return value;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
