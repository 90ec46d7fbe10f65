package com.ca.endevor.core.utils;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Version;

/**
 * Contains operations related to Eclipse API.
 *
 */
public class EclipseUtils {

    public static final String NEON = "4.6.0";
    private EclipseUtils() {
        // Empty constructor, class shouldn't be instantiated.
    }

    /**
     * Compares Eclipse version with given version.
     * 
     * @param stringToCompare
     *            version, which will compare.
     * 
     * @return a negative number if that Eclipse version is older than given,
     *         0 if they equals and a positive number if Eclipse version is
     *         newer.
     */
    public static int compareEclipseVersion(String stringToCompare) {
        // Uses the version of the "org.eclipse.platform" bundle. Against NEON ("4.6.0"), a 4.7.0
        // platform gives a positive result and 4.5.2 a negative one.
        Version version = Platform.getBundle("org.eclipse.platform")
                .getVersion();
        Version versionToCompare = Version.parseVersion(stringToCompare);
        return version.compareTo(versionToCompare);
    }

    /**
     * Converts unchecked list to list with given class elements. Omits all
     * elements of other classes. Create new instance of the new list.
     * 
     * @param listToConvert
     *            list to convert
     * @param clazz
     *            class of the elements to keep
     * @return new list with the matching elements
     */
    public static <T> LinkedList<T> convertListToChecked(List<?> listToConvert,
            Class<T> clazz) {
        // Keeps the input order and leaves the input list untouched. Nulls and items that are not
        // instances of clazz are dropped.
        LinkedList<T> resultList = new LinkedList<T>();
        for (Object item : listToConvert) {
            if (clazz.isInstance(item)) {
                resultList.add(clazz.cast(item));
            }
        }

        return resultList;
    }
}
