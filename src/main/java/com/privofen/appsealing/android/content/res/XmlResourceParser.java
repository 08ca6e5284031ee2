/*
 * XML pull parser that also answers attribute lookups and closes explicitly.
 */
package com.privofen.appsealing.android.content.res;

import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public interface XmlResourceParser extends XmlPullParser, AttributeSet {
    // XmlPullParser declares it abstract and AttributeSet gives it a body: this settles the clash.
    String getAttributeNamespace(int index);

    void close();
}
