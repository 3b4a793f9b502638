package app.main.picker;

/**
 * The config URL that the Start handler hands to the download task.
 */
public class ConfigUrlHolder {
    public static String url;
}
