/*
 * Loads a per-language table of phrases and their links from an XML asset, once per process, and
 * then scans text for those phrases. init pulls the asset through readContent, which hands each
 * Language element to readLinksForLanguage and passes any other element to skip. The result is
 * stored in mLinks, keyed by language id and then by lower-cased phrase. The findLinks overloads
 * look up the table for a language and test every phrase against a header or text, either
 * attaching matches to a NewsItem or returning them as a list. init must run before findLinks;
 * otherwise findLinks finds no table and adds nothing.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsLinkPhrasesMaster {

    private static final String TAG = NewsLinkPhrasesMaster.class
            .getSimpleName();

    /**
     * Created lazily on the first getInstance call and then shared by all callers.
     */
    private static NewsLinkPhrasesMaster mInstance;

    /**
     * Maps a language id to a map of lower-cased phrase to link; it stays empty until init reads
     * at least one Language element.
     */
    private Map<String, Map<String, String>> mLinks;

    private NewsLinkPhrasesMaster() {
        mLinks = new HashMap<String, Map<String, String>>();
    }

    public static NewsLinkPhrasesMaster getInstance() {
        if (mInstance == null) {
            mInstance = new NewsLinkPhrasesMaster();
        }
        return mInstance;
    }

    public void init(Context context) {
        // A non-empty table means the asset was already read, so repeat calls do nothing; if an
        // earlier read stored nothing, the next call tries again.
        if (!mLinks.isEmpty())
            return;
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(
                    "xmls/NewsLinkPhrases.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(inputStream, null);
            // Moves to the root start tag, which readContent requires to be File.
            parser.nextTag();
            readContent(parser);
        } catch (XmlPullParserException e) {
            FLog.d(TAG, e.toString());
        } catch (IOException e) {
            FLog.d(TAG, e.toString());
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
            } catch (IOException e) {
                FLog.d(TAG, e.toString());
            }
        }
        FLog.v(TAG, mLinks.toString());
    }

    private static final String ns = null;

    private void readContent(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "File");
        // Loops until the end tag of File, passing over text and any other event that is not a
        // start tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("Language")) {
                readLinksForLanguage(parser);
            } else {
                skip(parser);
            }
        }
    }

    private void readLinksForLanguage(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        Map<String, String> linksForLanguage = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, ns, "Language");
        // Read before the loop, while the parser still sits on the Language start tag.
        String languageId = parser.getAttributeValue(null, "id");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();

            if (name.equals("Phrase")) {
                parser.require(XmlPullParser.START_TAG, ns, "Phrase");
                // Phrases are stored lower-cased so they match the lower-cased header in
                // isHeaderContainsLink; two phrases that differ only in case keep only the later
                // link.
                linksForLanguage.put(
                        parser.getAttributeValue(null, "text").toLowerCase(),
                        parser.getAttributeValue(null, "link"));
                // A Phrase must have no content: its next tag has to be its own end tag, or the
                // parse fails.
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, ns, "Phrase");
            } else {
                skip(parser);
            }
        }
        // The map is stored even when it holds no phrases; a repeated language id replaces the
        // earlier entry.
        mLinks.put(languageId, linksForLanguage);
    }

    private void skip(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting from the current start tag: for <A><B/></A> the depth goes 1, 2, 1, 0 and
        // stops on A's end tag, leaving the parser there so the caller's loop continues.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Find links for NewsItem whose header contains link phrases and fill
     * its links.
     * 
     * @param item
     * @param language
     *            Current user's language
     */
    public void findLinks(NewsItem item, String language) {
        Map<String, String> linksForLanguage = mLinks.get(language);
        // Only the two Chinese ids switch to plain substring matching.
        boolean chinese = isChinese(language);
        // An empty header, or a language with no table, leaves the item's links unchanged.
        if (TextUtils.isEmpty(item.header) || linksForLanguage == null)
            return;
        // Every phrase is tested, so one header can gain several links; their order follows the
        // hash map's iteration.
        for (String key : linksForLanguage.keySet()) {
            if (isHeaderContainsLink(item.header, key, chinese)) {
                item.addLink(new Pair<String, String>(key, linksForLanguage
                        .get(key)));
            }
        }
    }

    private boolean isChinese(String lang) {
        return lang.equals("cn_trad")
                || lang.equals("cn_simp");
    }

    /**
     * For the key "gold", the header "Gold prices" lower-cases to a match, while "Goldman" fails
     * because no word boundary follows "gold".
     */
    private boolean isHeaderContainsLink(String header, String key,
            boolean chinese) {
        // Chinese text has no word boundaries, so a plain substring test is used; other languages
        // need whole-word matches. The key is quoted, so it is matched as plain text.
        return chinese ? header.contains(key) : header.toLowerCase().matches(
                "(?s).*\\b" + Pattern.quote(key) + "\\b.*");
    }

    /**
     * Find links for each NewsItem whose header contains link phrases and fill
     * its links.
     * 
     * @param items
     * @param language
     *            Current user's language
     */
    public void findLinks(List<NewsItem> items, String language) {
        for (NewsItem item : items) {
            findLinks(item, language);
        }
    }

    /**
     * Uses the same matching as the NewsItem overload, but on any text and without the empty
     * check; returns a new list, which is empty when the language has no table.
     */
    public List<Pair<String, String>> findLinks(String text, String language) {
        Map<String, String> linksForLanguage = mLinks.get(language);
        List<Pair<String, String>> links = new ArrayList<Pair<String, String>>();
        boolean chinese = isChinese(language);
        if (linksForLanguage == null)
            return links;
        for (String key : linksForLanguage.keySet()) {
            if (isHeaderContainsLink(text, key, chinese)) {
                links.add(new Pair<String, String>(key, linksForLanguage
                        .get(key)));
            }
        }
        return links;
    }
}
