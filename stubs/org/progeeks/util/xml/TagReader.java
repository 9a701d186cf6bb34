// Stand-in for org.progeeks.util's xml.TagReader: a small working replacement written for this
// project.
package org.progeeks.util.xml;

import org.xml.sax.Attributes;

/**
 * Receives the elements XmlReader reads. The defaults do nothing, so subclasses override only
 * what they need.
 */
public class TagReader {

    public TagReader() {
    }

    /**
     * Called at an element's start; parent is the enclosing element's tag object (null for the
     * root). Returns this element's tag object.
     */
    public Object tagStart( String tag, Attributes atts, Object parent ) throws XmlException {
        return null;
    }

    /**
     * Called at an element's end; text is the character data directly inside it, not its
     * children's.
     */
    public void tagEnd( String tag, String text, Object parent, Object tagObject )
            throws XmlException {
    }

}
