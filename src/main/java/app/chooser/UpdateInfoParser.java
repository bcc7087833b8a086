/*
 * Parses an XML update description into an UpdateInfo with an XmlPullParser built over the given
 * string. parse rejects empty input, and it logs any XML or read failure and replaces it with
 * UpdateException code 3. parseUpdateInfo walks start tags and creates the UpdateInfo at an
 * updateInfo element. It fills that object only from known child elements seen after it. When an
 * updateTips element starts, parseTips takes over the same parser and consumes the rest of the
 * document.
 */
package app.chooser;

import android.text.TextUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import logging.Logger;

public class UpdateInfoParser extends ResponseParser {


    /**
     * Returns null when no updateInfo tag appears; a later updateInfo tag replaces the object
     * built so far, and known tags seen before the first one are ignored.
     */
    private UpdateInfo parseUpdateInfo(XmlPullParser parser) throws IOException, XmlPullParserException{
        int eventType = parser.getEventType();
        UpdateInfo info = null;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equals("updateInfo")) {
                        info = new UpdateInfo();
                    } else if (tag.equals("appName")) {
                        if (info != null)
                            info.setAppName(parser.nextText());
                    } else if (tag.equals("appDescription")) {
                        if (info != null)
                            info.setAppDescription(parser.nextText());
                    } else if (tag.equals("packageName")) {
                        if (info != null)
                            info.setPackageName(parser.nextText());
                    } else if (tag.equals("versionCode")) {
                        if (info != null)
                            info.setVersionCode(parser.nextText());
                    } else if (tag.equals("versionName")) {
                        if (info != null)
                            info.setVersionName(parser.nextText());
                    } else if (tag.equals("forceUpdate")) {
                        // Only the exact text "true" sets the flag; "TRUE" or " true " give false.
                        if (info != null)
                            info.setForceUpdate("true".equals(parser.nextText()));
                    } else if (tag.equals("autoUpdate")) {
                        if (info != null)
                            info.setAutoUpdate("true".equals(parser.nextText()));
                    } else if (tag.equals("apkUrl")) {
                        if (info != null)
                            info.setApkUrl(parser.nextText());
                    } else if (tag.equals("updateTips")) {
                        // parseTips reads on to END_DOCUMENT, so every start tag after updateTips,
                        // including fields such as apkUrl, is stored as a tip instead of being set
                        // on info.
                        Map<String, String> tips = parseTips(parser);
                        if (info != null)
                            info.setUpdateTips(tips);
                    }
                    break;
            }
            eventType = parser.next();
        }
        return info;
    }

    /**
     * Maps each start tag's name to its text via nextText; an updateTips tag restarts the map, so
     * only entries after the last one survive, and a repeated name keeps its last value. Example:
     * <updateTips><en>Fix</en></updateTips> yields {en=Fix}.
     */
    private Map<String,String> parseTips(XmlPullParser parser) throws IOException, XmlPullParserException{
        int eventType = parser.getEventType();
        Map<String,String> tips = new HashMap<String,String>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if (tag.equals("updateTips")) {
                        tips = new HashMap<String,String>();
                    } else {
                        tips.put(tag, parser.nextText());
                    }
                    break;
            }
            eventType = parser.next();
        }
        return tips;
    }



    @Override
    public UpdateInfo parse(String data) throws UpdateException {
        // Null or empty input fails with the same code 3 as a parse error.
        if (TextUtils.isEmpty(data))throw new UpdateException(3);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(data));
            return parseUpdateInfo(parser);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Logger.debug("XmlPullParserException", "",e);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.debug("IOException", "",e);
        }
        // Reached only after a caught exception, since a successful parse returns directly even
        // when its result is null.
        throw new UpdateException(3);
    }
}
