/**
 * Maps a handle to its skeleton section, core or waist, as the settings file handles.properties
 * names it.
 */
public class HandleToLocation {

    /**
     * @return the section, or null when the settings file does not name the handle
     */
    public static String getHandleToLocation(String handle) {
        return HandleToAddress.sections.get(handle);
    }
}
