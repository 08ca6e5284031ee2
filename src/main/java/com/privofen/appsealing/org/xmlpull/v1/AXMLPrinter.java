/*
 * Turns a document in Android's binary XML format into indented XML text: namespace declarations
 * on the element that brings them, prefixed attribute names, and each attribute value written by
 * its type.
 */
package com.privofen.appsealing.org.xmlpull.v1;

import android.util.TypedValue;

import com.privofen.appsealing.android.content.res.AXmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;

/**
 * Drives AXmlResourceParser through one document, writing each start tag with its new namespace
 * declarations and attributes. A tag stays open until the next event shows whether it has content.
 */
public final class AXMLPrinter {
    /**
     * Indexed by the low 4 bits of a dimension's data, which hold its unit.
     */
    private static final String[] DIMENSION_UNITS = { "px", "dip", "sp", "pt", "in", "mm" };
    private static final String[] FRACTION_UNITS = { "%", "%p" };

    private AXMLPrinter() {
    }

    /**
     * Returns the document as text, or null when the data is not binary XML or breaks off.
     */
    public static String run(byte[] data) {
        AXmlResourceParser parser = new AXmlResourceParser();
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        try {
            parser.setInput(new ByteArrayInputStream(data), null);
            // True while a start tag's closing '>' is still unwritten, so that an END_TAG right
            // after it can close it as "/>".
            boolean open = false;
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                // Depth 1 gets no indent, and each level adds four spaces; END_TAG reports its
                // START_TAG's depth, so closing tags line up with their openings.
                String indent = "    ".repeat(Math.max(0, parser.getDepth() - 1));
                if (type == XmlPullParser.START_TAG) {
                    if (open) out.append(">\n");
                    out.append(indent).append('<').append(qualified(parser.getPrefix(), parser.getName()));
                    // Writes only the namespaces new at this depth. For a root element at depth 1
                    // declaring one namespace, the counts at depths 0 and 1 are 0 and 1, so only
                    // entry 0 is written.
                    for (int i = parser.getNamespaceCount(parser.getDepth() - 1); i < parser.getNamespaceCount(parser.getDepth()); i++) {
                        out.append(" xmlns:").append(parser.getNamespacePrefix(i))
                                .append("=\"").append(escape(parser.getNamespaceUri(i))).append('"');
                    }
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        out.append(' ').append(qualified(parser.getAttributePrefix(i), parser.getAttributeName(i)))
                                .append("=\"").append(escape(value(parser, i))).append('"');
                    }
                    open = true;
                } else if (type == XmlPullParser.END_TAG) {
                    if (open) {
                        out.append("/>\n");
                    } else {
                        out.append(indent).append("</").append(qualified(parser.getPrefix(), parser.getName())).append(">\n");
                    }
                    open = false;
                } else if (type == XmlPullParser.TEXT) {
                    if (open) out.append(">\n");
                    // Text sits one level deeper than its element's tag.
                    out.append(indent).append("    ").append(escape(parser.getText())).append('\n');
                    open = false;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            parser.close();
        }
        return out.toString();
    }

    private static String qualified(String prefix, String name) {
        return prefix == null || prefix.isEmpty() ? name : prefix + ":" + name;
    }

    private static String value(AXmlResourceParser parser, int index) {
        int type = parser.getAttributeValueType(index);
        int data = parser.getAttributeValueData(index);
        if (type == TypedValue.TYPE_STRING) return parser.getAttributeValue(index);
        if (type == TypedValue.TYPE_REFERENCE) return String.format("@%08X", data);
        if (type == TypedValue.TYPE_ATTRIBUTE) return String.format("?%08X", data);
        if (type == TypedValue.TYPE_FLOAT) return String.valueOf(Float.intBitsToFloat(data));
        // The low 4 bits choose the unit; values above 5 are clamped to "mm".
        if (type == TypedValue.TYPE_DIMENSION) return TypedValue.complexToFloat(data) + DIMENSION_UNITS[Math.min(data & 0xf, DIMENSION_UNITS.length - 1)];
        // The value is scaled by 100; low bits of 0 give "%", and any other value gives "%p".
        if (type == TypedValue.TYPE_FRACTION) return TypedValue.complexToFloat(data) * 100 + FRACTION_UNITS[(data & 0xf) == 0 ? 0 : 1];
        if (type == TypedValue.TYPE_INT_HEX) return String.format("0x%08X", data);
        if (type == TypedValue.TYPE_INT_BOOLEAN) return data != 0 ? "true" : "false";
        // Colors are checked before the general integer range because their type codes lie inside
        // it.
        if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) return String.format("#%08X", data);
        if (type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) return String.valueOf(data);
        // Types not matched above are written as a placeholder with the raw data and type code.
        return String.format("<0x%X, type 0x%02X>", data, type);
    }

    private static String escape(String text) {
        if (text == null) return "";
        // Replaces '&' first, so the '&' added by the later entities is not escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
