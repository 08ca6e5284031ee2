/*
 * Pull parser for Android's binary XML format (a compiled AndroidManifest.xml or layout): reads
 * the string pool (UTF-8 or UTF-16), the resource id map, namespace and element chunks with their
 * typed attributes, and text. Members that AXMLPrinter does not use throw.
 */
package com.privofen.appsealing.android.content.res;

import android.util.TypedValue;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds one parsed position in a binary XML document. setInput must come first; each next() then
 * walks the chunks in order. It replaces the string table when it meets a pool chunk and keeps a
 * stack of namespaces in scope. It stops at the next element start, element end or text and loads
 * that node's fields, which the getters read until the following next().
 */
public class AXmlResourceParser implements XmlResourceParser {
    /**
     * Chunk type codes from each chunk header's first 16-bit field; only the outer document, the
     * string pool and the five node types are acted on.
     */
    private static final int CHUNK_XML = 0x0003;
    private static final int CHUNK_STRING_POOL = 0x0001;
    private static final int CHUNK_START_NAMESPACE = 0x0100;
    private static final int CHUNK_END_NAMESPACE = 0x0101;
    private static final int CHUNK_START_ELEMENT = 0x0102;
    private static final int CHUNK_END_ELEMENT = 0x0103;
    private static final int CHUNK_TEXT = 0x0104;
    /**
     * Bit in the string pool's flags word that marks UTF-8 strings; when clear the strings are
     * UTF-16LE.
     */
    private static final int STRING_POOL_UTF8 = 1 << 8;

    /**
     * The whole document in little-endian order; its position is the start of the next unread
     * chunk, and close() sets it to null so that next() throws.
     */
    private ByteBuffer buffer;
    /**
     * Empty until a string pool chunk is read, so until then every index resolves to null.
     */
    private String[] strings = new String[0];
    private int eventType = START_DOCUMENT;
    private int depth;
    /**
     * Set on END_TAG so that the tag still reports the depth of its START_TAG; the decrement
     * happens at the start of the following next().
     */
    private boolean leaveElement;
    /**
     * Stays -1 until the first node chunk, whose header supplies it.
     */
    private int lineNumber = -1;

    // Namespaces in scope, innermost last, and how many were in scope at each depth.
    private final List<String[]> namespaces = new ArrayList<>();
    /**
     * Entry d holds namespaces.size() when the element at depth d started; entry 0 stays 0 and the
     * array doubles when depth reaches its length.
     */
    private int[] namespaceCounts = new int[8];

    /**
     * String pool indices of the current node; -1 or any index outside the pool reads back as
     * null.
     */
    private int nameIndex = -1;
    private int namespaceIndex = -1;
    private int textIndex = -1;
    // Per attribute: namespace, name, raw string, value type, value data.
    private int[] attributes = new int[0];

    @Override
    public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {
        try {
            // The bytes are wrapped whole at array offset 0, so absolute buffer positions are also
            // valid indices into buffer.array() for the string decoders.
            buffer = ByteBuffer.wrap(inputStream.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        } catch (IOException e) {
            throw new XmlPullParserException(e.toString());
        }
        // The outer chunk must be at least a header long and be of the document type; anything
        // else is refused before any node is read.
        if (buffer.remaining() < 8 || buffer.getShort(0) != CHUNK_XML) {
            throw new XmlPullParserException("not a binary XML document");
        }
        // Skips only the outer chunk's header, not its full size, so that next() walks the chunks
        // nested inside it.
        buffer.position(buffer.getShort(2) & 0xffff);
        eventType = START_DOCUMENT;
        depth = 0;
        leaveElement = false;
        namespaces.clear();
        namespaceCounts[0] = 0;
    }

    @Override
    public int next() throws XmlPullParserException {
        if (buffer == null) throw new XmlPullParserException("no input");
        // Applies the depth drop left by the previous END_TAG before anything else moves.
        if (leaveElement) {
            depth--;
            leaveElement = false;
        }
        // A tail shorter than a chunk header counts as the end of the document.
        while (buffer.remaining() >= 8) {
            int start = buffer.position();
            int type = buffer.getShort(start) & 0xffff;
            int headerSize = buffer.getShort(start + 2) & 0xffff;
            int size = buffer.getInt(start + 4);
            // A size under 8 or past the end is refused. Without this check, a zero size would
            // leave the position unchanged and loop forever.
            if (size < 8 || size > buffer.remaining()) throw new XmlPullParserException("bad chunk size at " + start);
            // Moves past the whole chunk before handling it, so each continue below lands on the
            // next chunk.
            buffer.position(start + size);
            int body = start + headerSize;

            if (type == CHUNK_STRING_POOL) {
                readStringPool(start);
                continue;
            }
            // Other chunk types, such as a resource id map, are skipped without reading their
            // body.
            if (type < CHUNK_START_NAMESPACE || type > CHUNK_TEXT) continue;
            // Node chunks carry their source line number right after the common 8-byte header.
            lineNumber = buffer.getInt(start + 8);

            switch (type) {
                case CHUNK_START_NAMESPACE:
                    // The body holds the prefix index, then the URI index; no event is returned,
                    // so the declaration only shows up through the counts at the next element.
                    namespaces.add(new String[] { string(buffer.getInt(body)), string(buffer.getInt(body + 4)) });
                    continue;
                case CHUNK_END_NAMESPACE:
                    // Pops the innermost binding and ignores an end that has no matching start.
                    if (!namespaces.isEmpty()) namespaces.remove(namespaces.size() - 1);
                    continue;
                case CHUNK_START_ELEMENT:
                    readElement(body);
                    depth++;
                    // Grows before the write: with length 8, reaching depth 8 copies the array to
                    // 16 entries.
                    if (depth >= namespaceCounts.length) namespaceCounts = Arrays.copyOf(namespaceCounts, depth * 2);
                    // Records the namespace total as of this element, which already includes the
                    // declarations whose chunks came just before it.
                    namespaceCounts[depth] = namespaces.size();
                    return eventType = START_TAG;
                case CHUNK_END_ELEMENT:
                    namespaceIndex = buffer.getInt(body);
                    nameIndex = buffer.getInt(body + 4);
                    // Clears the previous element's attributes so that getAttributeCount() is 0 on
                    // END_TAG.
                    attributes = new int[0];
                    leaveElement = true;
                    return eventType = END_TAG;
                default:
                    // Only CHUNK_TEXT reaches here, since the range check and the cases above take
                    // every other type; its body starts with the text's string index.
                    textIndex = buffer.getInt(body);
                    return eventType = TEXT;
            }
        }
        // Reached when fewer than 8 bytes remain; every further call returns END_DOCUMENT again.
        return eventType = END_DOCUMENT;
    }

    /**
     * Reads the element's namespace and name, then each attribute record found at attributeStart
     * plus i times attributeSize from the body. With attributeStart 20 and size 20, attribute 2
     * sits at body+60.
     */
    private void readElement(int body) {
        namespaceIndex = buffer.getInt(body);
        nameIndex = buffer.getInt(body + 4);
        int attributeStart = buffer.getShort(body + 8) & 0xffff;
        int attributeSize = buffer.getShort(body + 10) & 0xffff;
        int attributeCount = buffer.getShort(body + 12) & 0xffff;
        // Five ints per attribute in one flat array, laid out as the field comment describes.
        attributes = new int[attributeCount * 5];
        for (int i = 0; i < attributeCount; i++) {
            int at = body + attributeStart + i * attributeSize;
            attributes[i * 5] = buffer.getInt(at);
            attributes[i * 5 + 1] = buffer.getInt(at + 4);
            attributes[i * 5 + 2] = buffer.getInt(at + 8);
            // Byte 15 of a record is the typed value's type; the value's size and reserved bytes
            // at 12 to 14 are skipped.
            attributes[i * 5 + 3] = buffer.get(at + 15) & 0xff;
            attributes[i * 5 + 4] = buffer.getInt(at + 16);
        }
    }

    /**
     * Reads the header's string count, flags and string data offset, then decodes each string from
     * the offset array that follows the header. It replaces any earlier table whole.
     */
    private void readStringPool(int start) {
        int count = buffer.getInt(start + 8);
        boolean utf8 = (buffer.getInt(start + 16) & STRING_POOL_UTF8) != 0;
        int stringsStart = start + buffer.getInt(start + 20);
        int offsets = start + (buffer.getShort(start + 2) & 0xffff);
        strings = new String[count];
        for (int i = 0; i < count; i++) {
            // Each offset is relative to the start of the string data, not to the chunk.
            int at = stringsStart + buffer.getInt(offsets + i * 4);
            strings[i] = utf8 ? readUtf8(at) : readUtf16(at);
        }
    }

    private String readUtf8(int at) {
        // Length in UTF-16 units, then in bytes; each takes a second byte when its top bit is set.
        if ((buffer.get(at) & 0x80) != 0) at++;
        at++;
        int length = buffer.get(at++) & 0xff;
        // A first byte with its top bit set carries the high 7 bits; 0x81 0x02 gives (1 << 8) | 2
        // = 258 bytes.
        if ((length & 0x80) != 0) length = ((length & 0x7f) << 8) | (buffer.get(at++) & 0xff);
        return new String(buffer.array(), at, length, StandardCharsets.UTF_8);
    }

    /**
     * The length counts 16-bit units, and a set top bit extends it into a second unit: 0x8001 then
     * 0x0000 gives 65536. The byte count passed on is twice the length.
     */
    private String readUtf16(int at) {
        int length = buffer.getShort(at) & 0xffff;
        at += 2;
        if ((length & 0x8000) != 0) {
            length = ((length & 0x7fff) << 16) | (buffer.getShort(at) & 0xffff);
            at += 2;
        }
        return new String(buffer.array(), at, length * 2, StandardCharsets.UTF_16LE);
    }

    private String string(int index) {
        // Maps -1 and any index outside the current table to null instead of throwing.
        return index >= 0 && index < strings.length ? strings[index] : null;
    }

    private String prefixOf(String uri) {
        // Searches innermost first, so the most recent binding of a URI gives the prefix; an
        // undeclared URI gives null.
        for (int i = namespaces.size() - 1; i >= 0; i--) {
            if (namespaces.get(i)[1].equals(uri)) return namespaces.get(i)[0];
        }
        return null;
    }

    @Override
    public int getEventType() {
        return eventType;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public String getName() {
        // Only tag events have a name; the index is left over from the last tag.
        return eventType == START_TAG || eventType == END_TAG ? string(nameIndex) : null;
    }

    @Override
    public String getNamespace() {
        // Not limited by event type, so on TEXT it still returns the namespace of the last tag
        // read.
        return string(namespaceIndex);
    }

    @Override
    public String getPrefix() {
        String uri = getNamespace();
        return uri == null ? null : prefixOf(uri);
    }

    @Override
    public String getText() {
        return eventType == TEXT ? string(textIndex) : null;
    }

    @Override
    public int getNamespaceCount(int depth) {
        // Depth 0 or less gives 0. Larger depths are clamped to the current one, so entries left
        // from deeper, already closed elements are never read.
        return depth <= 0 ? 0 : namespaceCounts[Math.min(depth, this.depth)];
    }

    @Override
    public String getNamespacePrefix(int pos) {
        // Positions count from the outermost namespace in scope, the same order
        // getNamespaceCount() measures in.
        return namespaces.get(pos)[0];
    }

    @Override
    public String getNamespaceUri(int pos) {
        return namespaces.get(pos)[1];
    }

    @Override
    public int getAttributeCount() {
        return attributes.length / 5;
    }

    @Override
    public String getAttributeNamespace(int index) {
        // No check against getAttributeCount(); a bad index throws ArrayIndexOutOfBoundsException
        // from the flat array.
        return string(attributes[index * 5]);
    }

    @Override
    public String getAttributePrefix(int index) {
        String uri = getAttributeNamespace(index);
        return uri == null ? null : prefixOf(uri);
    }

    @Override
    public String getAttributeName(int index) {
        return string(attributes[index * 5 + 1]);
    }

    /** The attribute's value type, one of android.util.TypedValue's TYPE_ constants. */
    public int getAttributeValueType(int index) {
        return attributes[index * 5 + 3];
    }

    /** The attribute's typed value: a string pool index, an integer, a reference or packed bits. */
    public int getAttributeValueData(int index) {
        return attributes[index * 5 + 4];
    }

    /** The attribute's string: its raw text where the document keeps one, else its typed string. */
    @Override
    public String getAttributeValue(int index) {
        String raw = string(attributes[index * 5 + 2]);
        // A raw index of -1 reads as null. In that case a string-typed value falls back to its
        // data, which is then a pool index; other types return null.
        if (raw != null || getAttributeValueType(index) != TypedValue.TYPE_STRING) return raw;
        return string(getAttributeValueData(index));
    }

    @Override
    public void close() {
        buffer = null;
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not supported by the binary XML parser");
    }

    @Override public void setFeature(String name, boolean state) { throw unsupported(); }
    @Override public boolean getFeature(String name) { return false; }
    @Override public void setProperty(String name, Object value) { throw unsupported(); }
    @Override public Object getProperty(String name) { return null; }
    @Override public void setInput(Reader in) { throw unsupported(); }
    @Override public String getInputEncoding() { return null; }
    @Override public void defineEntityReplacementText(String entityName, String replacementText) { throw unsupported(); }
    @Override public String getNamespace(String prefix) { throw unsupported(); }
    @Override public String getPositionDescription() { return "line " + lineNumber; }
    @Override public int getColumnNumber() { return -1; }
    @Override public boolean isWhitespace() { throw unsupported(); }
    @Override public char[] getTextCharacters(int[] holderForStartAndLength) { throw unsupported(); }
    @Override public boolean isEmptyElementTag() { throw unsupported(); }
    /**
     * Every attribute is reported as CDATA and none as defaulted, since the binary format carries
     * no DTD information.
     */
    @Override public String getAttributeType(int index) { return "CDATA"; }
    @Override public boolean isAttributeDefault(int index) { return false; }
    @Override public String getAttributeValue(String namespace, String name) { throw unsupported(); }
    /**
     * Comments, whitespace and other tokens are not told apart; nextToken() gives the same events
     * as next().
     */
    @Override public int nextToken() throws XmlPullParserException { return next(); }
    @Override public void require(int type, String namespace, String name) { throw unsupported(); }
    @Override public String nextText() { throw unsupported(); }
    @Override public int nextTag() { throw unsupported(); }
    @Override public int getAttributeNameResource(int index) { throw unsupported(); }
    @Override public int getAttributeListValue(String namespace, String attribute, String[] options, int defaultValue) { throw unsupported(); }
    @Override public boolean getAttributeBooleanValue(String namespace, String attribute, boolean defaultValue) { throw unsupported(); }
    @Override public int getAttributeResourceValue(String namespace, String attribute, int defaultValue) { throw unsupported(); }
    @Override public int getAttributeIntValue(String namespace, String attribute, int defaultValue) { throw unsupported(); }
    @Override public int getAttributeUnsignedIntValue(String namespace, String attribute, int defaultValue) { throw unsupported(); }
    @Override public float getAttributeFloatValue(String namespace, String attribute, float defaultValue) { throw unsupported(); }
    @Override public int getAttributeListValue(int index, String[] options, int defaultValue) { throw unsupported(); }
    @Override public boolean getAttributeBooleanValue(int index, boolean defaultValue) { throw unsupported(); }
    @Override public int getAttributeResourceValue(int index, int defaultValue) { throw unsupported(); }
    @Override public int getAttributeIntValue(int index, int defaultValue) { throw unsupported(); }
    @Override public int getAttributeUnsignedIntValue(int index, int defaultValue) { throw unsupported(); }
    @Override public float getAttributeFloatValue(int index, float defaultValue) { throw unsupported(); }
    @Override public String getIdAttribute() { throw unsupported(); }
    @Override public String getClassAttribute() { throw unsupported(); }
    @Override public int getIdAttributeResourceValue(int defaultValue) { throw unsupported(); }
    @Override public int getStyleAttribute() { throw unsupported(); }
}
