/*
 * Turns an input stream of XML into a UTF-8 string, parses that string into a DOM Document, and
 * reads trimmed element text from it. readXml and parseXml are meant to be called in that order,
 * and both wrap any failure in IllegalStateException so callers see one unchecked error type.
 */
package com.mellabex.rainsound.data;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the raw XML definitions with the platform's DOM parser.
 */
public class XmlParser {

    public String readXml(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            // Copies in 4096-byte chunks until read returns -1, so the whole stream is buffered
            // before decoding and a multi-byte character split across two chunks still decodes
            // correctly.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read XML", e);
        }
    }

    public Document parseXml(String xml) {
        try {
            // Any parser setup or syntax error lands in the catch below.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot parse XML", e);
        }
    }

    /**
     * The text of the first descendant named tag, or "" when there is none.
     */
    public String getValue(Element item, String tag) {
        return getText(item, tag);
    }

    public String getText(Element item, String tag) {
        NodeList nodes = item.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants in document order and only the first match
        // is used; for example, with two b children holding " x " and "y", tag b gives "x".
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }
}
