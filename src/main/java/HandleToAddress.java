import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Maps a handle to its base module's address, as the settings file handles.properties names them:
 * one line per handle, "handle=section,address".
 */
public class HandleToAddress {

    static Map<String, String> sections = new TreeMap<String, String>(); // handle to section, read by HandleToLocation
    private static Map<String, String> addresses = new TreeMap<String, String>(); // handle to base address

    static {
        Properties properties = new Properties();
        try(InputStream in = HandleToAddress.class.getResourceAsStream("/handles.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Error, unable to read handles.properties", e);
        }
        for(String handle : properties.stringPropertyNames()) {
            String[] parts = properties.getProperty(handle).split(",");
            sections.put(handle, parts[0].trim());
            addresses.put(handle, parts[1].trim());
        }
    }

    /**
     * @return the address, or null when the settings file does not name the handle
     */
    public static String getHandleToAddress(String handle) {
        return addresses.get(handle);
    }

    public static Set<Map.Entry<String, String>> entrySet() {
        return addresses.entrySet();
    }
}
