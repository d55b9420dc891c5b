package settings;

import java.util.List;

/**
 * The rows of one instrument's settings screen, built from the current values.
 */
public interface SettingsModel {

    List<CheckItem> getItems();

}
