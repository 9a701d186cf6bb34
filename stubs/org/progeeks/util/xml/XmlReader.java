// Stand-in for org.progeeks.util's xml.XmlReader: a small working replacement written for this
// project.
package org.progeeks.util.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads XML with the JDK's SAX parser, not namespace-aware, and reports each element to the
 * default TagReader. Qualified names are passed as written and xmlns attributes are reported as
 * ordinary attributes.
 */
public class XmlReader {

    private TagReader handler = new TagReader();

    public XmlReader() {
    }

    public void setDefaultHandler( TagReader handler ) {
        this.handler = handler;
    }

    /**
     * Reads the whole document. An XmlException thrown by the handler passes through unchanged;
     * other parse errors become an XmlException.
     */
    public void readXml( Reader in ) throws IOException, XmlException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        try {
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(in), new Adapter(handler));
        } catch( SAXException e ) {
            Throwable cause = e.getException() != null ? e.getException() : e.getCause();
            if( cause instanceof XmlException ) {
                throw (XmlException)cause;
            }
            throw new XmlException("Error parsing XML:" + e.getMessage(), e);
        } catch( ParserConfigurationException e ) {
            throw new XmlException("Error creating XML parser", e);
        }
    }

    /**
     * One open element: its tag object and the text directly inside it so far.
     */
    private static class Frame {
        final Object tagObject;
        final StringBuilder text = new StringBuilder();

        Frame( Object tagObject ) {
            this.tagObject = tagObject;
        }
    }

    /**
     * Turns SAX events into TagReader calls.
     */
    private static class Adapter extends DefaultHandler {
        private final TagReader handler;
        private final Deque<Frame> open = new ArrayDeque<Frame>();

        Adapter( TagReader handler ) {
            this.handler = handler;
        }

        private Object parentObject() {
            Frame parent = open.peek();
            return parent == null ? null : parent.tagObject;
        }

        @Override
        public void startElement( String uri, String localName, String qName, Attributes atts ) {
            Object tagObject = handler.tagStart(qName, atts, parentObject());
            open.push(new Frame(tagObject));
        }

        @Override
        public void characters( char[] ch, int start, int length ) {
            Frame current = open.peek();
            if( current != null ) {
                current.text.append(ch, start, length);
            }
        }

        @Override
        public void endElement( String uri, String localName, String qName ) {
            Frame frame = open.pop();
            handler.tagEnd(qName, frame.text.toString(), parentObject(), frame.tagObject);
        }
    }

}
