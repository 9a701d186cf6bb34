// Stand-in for org.progeeks.util's StringUtils: a small working replacement written for this
// project.
package org.progeeks.util;

import java.util.Collection;

/**
 * Static string helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    /**
     * The items in iteration order with the separator between each two; "" for no items.
     */
    public static String join( Collection<? extends CharSequence> items, String separator ) {
        return String.join(separator, items);
    }

    /**
     * s padded on the right with c up to width characters; s itself if it is already that wide.
     */
    public static String pad( String s, char c, int width ) {
        if( s.length() >= width ) {
            return s;
        }
        StringBuilder sb = new StringBuilder(width);
        sb.append(s);
        while( sb.length() < width ) {
            sb.append(c);
        }
        return sb.toString();
    }

}
