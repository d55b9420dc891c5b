package settings;

/**
 * Told of each value chosen on an instrument settings row, under the row's name.
 */
public interface SettingListener {

    void onValueChanged(String name, int value);

}
