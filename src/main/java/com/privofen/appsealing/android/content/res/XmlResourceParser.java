/*
 * XML pull parser that also answers attribute lookups and closes explicitly.
 */
package com.privofen.appsealing.android.content.res;

import android.util.AttributeSet;

import org.xmlpull.v1.XmlPullParser;

public interface XmlResourceParser extends XmlPullParser, AttributeSet {
    void close();
}
