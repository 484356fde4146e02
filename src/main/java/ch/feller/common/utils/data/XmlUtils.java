package ch.feller.common.utils.data;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtils {

    /**
     * Parses the string into a DOM document. Comments and whitespace-only text between tags are
     * removed, so the root's children are the elements alone, whether or not the XML is indented.
     * An element whose only content is whitespace keeps it. Null, empty or malformed input throws.
     */
    public static Document loadXMLFromString(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        removeBlankNodes(doc);
        return doc;
    }

    private static void removeBlankNodes(Node parent) {
        Node child = parent.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.COMMENT_NODE
                    || (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()
                    && (child.getPreviousSibling() != null || next != null))) {
                parent.removeChild(child);
            } else {
                removeBlankNodes(child);
            }
            child = next;
        }
    }
}
