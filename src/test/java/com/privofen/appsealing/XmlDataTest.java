/*
 * Checks that binary Android XML is turned back into text, first through getXmlData reading
 * AndroidManifest.xml from a packaged resource archive, then through AXMLPrinter.run on a document
 * built byte by byte in binaryXml. The second test gives one element an attribute of each value
 * kind and compares the exact printed text. It also checks that truncated input and plain text XML
 * both yield null.
 */
package com.privofen.appsealing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privofen.appsealing.org.xmlpull.v1.AXMLPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XmlDataTest {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void getXmlDataDecodesPackagedManifestAndMissesAbsentEntry() {
        // aapt packages the manifest into the working directory, target/, before the tests.
        String manifest = AppSealingApplication.getXmlData("appsealing.ap_", "AndroidManifest.xml");

        assertTrue(manifest, manifest.contains("<manifest xmlns:android=\"" + ANDROID + "\""));
        assertTrue(manifest, manifest.contains("package=\"com.privofen.appsealing\""));
        assertTrue(manifest, manifest.contains("<uses-sdk android:minSdkVersion=\"21\""));
        assertTrue(manifest, manifest.contains("<application android:name=\".AppSealingApplication\">"));
        assertTrue(manifest, manifest.contains("<service android:name=\".AppSealingService\" android:process=\":report_service\"/>"));
        assertTrue(manifest, manifest.contains("<service android:name=\".AppSealingIPService\" android:process=\":ip_service\"/>"));
        // Children are indented four spaces, and the root end tag ends with a newline.
        assertTrue(manifest, manifest.contains("    </application>\n</manifest>\n"));
        // An entry the archive does not hold gives null.
        assertNull(AppSealingApplication.getXmlData("appsealing.ap_", "res/missing.xml"));
    }

    @Test
    public void printerReadsUtf8PoolAndWritesValuesByType() {
        String[] pool = { "android", ANDROID, "View", "width", "color", "text", "checked", "ref", "caf\u00e9" };
        // attribute name, value type, value data; "text" is a string with its raw value
        int[][] attributes = { { 3, 0x05, 0x1001 }, { 4, 0x1c, 0xff112233 }, { 5, 0x03, 8 }, { 6, 0x12, -1 }, { 7, 0x01, 0x7f030000 } };
        byte[] document = binaryXml(pool, attributes);

        assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<View xmlns:android=\"" + ANDROID + "\" android:width=\"16.0dip\""
                + " android:color=\"#FF112233\" android:text=\"caf\u00e9\" android:checked=\"true\" android:ref=\"@7F030000\"/>\n",
                AXMLPrinter.run(document));
        // Dropping ten bytes leaves the last 24-byte chunk incomplete.
        assertNull(AXMLPrinter.run(Arrays.copyOf(document, document.length - 10)));
        // Text XML lacks the 0x0003 chunk type in its first two bytes.
        assertNull(AXMLPrinter.run("<View/>".getBytes(StandardCharsets.UTF_8)));
    }

    /** A document with a UTF-8 string pool, the android namespace and one element "View" (pool index 2). */
    private static byte[] binaryXml(String[] pool, int[][] attributes) {
        ByteBuffer strings = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        int[] offsets = new int[pool.length];
        for (int i = 0; i < pool.length; i++) {
            byte[] utf8 = pool[i].getBytes(StandardCharsets.UTF_8);
            offsets[i] = strings.position();
            // Each entry is a char count, a byte count, the bytes and a NUL. One-byte lengths hold
            // only while both counts stay under 128, and "café" writes 4 then 5.
            strings.put((byte) pool[i].length()).put((byte) utf8.length).put(utf8).put((byte) 0);
        }
        while (strings.position() % 4 != 0) strings.put((byte) 0);

        ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // The total size is written as 0 here and set once all chunks are written.
        out.putShort((short) 0x0003).putShort((short) 8).putInt(0);
        int poolSize = 28 + 4 * pool.length + strings.position();
        // Count, no styles, flag 1<<8 for UTF-8, and strings starting after the 28-byte header and
        // one offset each; nine strings start at 64.
        out.putShort((short) 0x0001).putShort((short) 28).putInt(poolSize)
                .putInt(pool.length).putInt(0).putInt(1 << 8).putInt(28 + 4 * pool.length).putInt(0);
        for (int offset : offsets) out.putInt(offset);
        out.put(strings.array(), 0, strings.position());
        out.putShort((short) 0x0100).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(0).putInt(1);
        // Attributes start 20 bytes into the body at 20 bytes each, so the size is 36 plus 20 per
        // attribute.
        out.putShort((short) 0x0102).putShort((short) 16).putInt(36 + 20 * attributes.length).putInt(1).putInt(-1)
                .putInt(-1).putInt(2).putShort((short) 20).putShort((short) 20).putShort((short) attributes.length)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0);
        for (int[] attribute : attributes) {
            // Only string values carry a raw pool index.
            int raw = attribute[1] == 0x03 ? attribute[2] : -1;
            out.putInt(1).putInt(attribute[0]).putInt(raw).putShort((short) 8).put((byte) 0).put((byte) attribute[1]).putInt(attribute[2]);
        }
        out.putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(-1).putInt(2);
        out.putShort((short) 0x0101).putShort((short) 16).putInt(24).putInt(1).putInt(-1).putInt(0).putInt(1);
        // Offset 4 is the header's total-size field.
        out.putInt(4, out.position());
        return Arrays.copyOf(out.array(), out.position());
    }
}
