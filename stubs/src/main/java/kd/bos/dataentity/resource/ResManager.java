/* Stand-in for the host platform: localized texts; the stand-in gives back the text it is handed. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        return description;
    }

    public static String loadKDStringExt(String description, String resourceID, String systemType, Object... args) {
        return description;
    }
}
