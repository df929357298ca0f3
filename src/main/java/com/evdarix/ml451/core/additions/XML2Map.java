/*
 * Parses XML with the platform DOM parser and converts the root element into maps, lists and
 * strings by calling toMap recursively. A string is first encoded as UTF-8 bytes and passed to the
 * stream path. Any parse failure gives null instead of an exception.
 */
package com.evdarix.ml451.core.additions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Turns XML into nested maps: the root element's name is the top key; an element becomes a map of
 * its attributes (strings) and its child elements by tag name, children that repeat a tag name
 * becoming a list; an element's text goes under "text".
 */
public class XML2Map {

    public static Map<String, Object> getDictionaryForXMLString(String xml) {
        if (xml == null) {
            return null;
        }
        return getDictionaryForXMLStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static Map<String, Object> getDictionaryForXMLStream(InputStream stream) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
            Element root = document.getDocumentElement();
            Map<String, Object> result = new HashMap<>();
            // The root is wrapped under its tag name, so "<a x=\"1\"/>" gives {a={x=1}}.
            result.put(root.getTagName(), toMap(root));
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Element element) {
        Map<String, Object> map = new HashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        // Attributes go in first, so a child element that shares an attribute's name finds a
        // string there, and both end up in a two-item list.
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            map.put(attribute.getNodeName(), attribute.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                String name = ((Element) child).getTagName();
                Map<String, Object> value = toMap((Element) child);
                Object existing = map.get(name);
                // The first occurrence of a tag is stored as a map, the second turns it into a
                // list of both, and later ones are appended: three <i/> children give i=[{}, {},
                // {}].
                if (existing instanceof List) {
                    ((List<Object>) existing).add(value);
                } else if (existing != null) {
                    List<Object> list = new ArrayList<>();
                    list.add(existing);
                    list.add(value);
                    map.put(name, list);
                } else {
                    map.put(name, value);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Text around child elements is joined, so "<p>a<b/>c</p>" gives text "ac";
                // comments and processing instructions are skipped.
                text.append(child.getNodeValue());
            }
        }
        String trimmed = text.toString().trim();
        // Whitespace-only text, such as indentation, adds no key; non-empty text overwrites any
        // attribute or child already stored under "text".
        if (!trimmed.isEmpty()) {
            map.put("text", trimmed);
        }
        return map;
    }
}
