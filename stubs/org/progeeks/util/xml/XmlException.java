// Stand-in for org.progeeks.util's xml.XmlException: a small working replacement written for
// this project.
package org.progeeks.util.xml;

/**
 * Unchecked, so tag handlers can throw it without declaring it.
 */
public class XmlException extends RuntimeException {

    public XmlException( String message ) {
        super(message);
    }

    public XmlException( String message, Throwable cause ) {
        super(message, cause);
    }

}
