/*
 * Loads instrument keywords from an XML asset and uses them to tag news items and select them by
 * instrument. init parses File, Language, Symbol, List and Word elements into mKeyWords, which
 * maps a language id to a symbol name to that symbol's lowercased words. init must run before
 * lookups can find anything. findKeyWords adds a symbol to each news item whose header contains
 * one of that symbol's words, and filter and available then keep the items tagged with a selected
 * instrument. One instance is shared through getInstance.
 */
package org.fendarel.startfx.forex.club.trading.classes;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewsKeyWordsMaster {


    private static NewsKeyWordsMaster mInstance;
    private static final String TAG = NewsKeyWordsMaster.class.getSimpleName();
    private static final String ns = null;


    public static NewsKeyWordsMaster getInstance(){
        if(mInstance==null){
            mInstance = new NewsKeyWordsMaster();
        }
        return mInstance;
    }

    /**
     * Keyed by language id. The inner maps are LinkedHashMaps, so symbols keep the order they have
     * in the file.
     */
    private Map<String, Map<String, List<String>>> mKeyWords = new HashMap<>();

    private NewsKeyWordsMaster(){

    }


    public void init(Context context) {
        // Parsing runs only while the map is empty. If it fails after some languages were stored,
        // the partial map stays and later calls do not retry; if nothing was stored, the next call
        // tries again.
        if (mKeyWords.isEmpty()) {


            InputStream in = null;

            try {
                in = context.getAssets().open("xmls/NewsKeyWords.xml");
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                // Moves to the root start tag, which readContent requires to be File.
                parser.nextTag();
                readContent(parser);


            } catch (XmlPullParserException e) {
                FLog.d(TAG, e.toString());
            } catch (IOException e) {
                FLog.d(TAG, e.toString());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        FLog.d(TAG, e.toString());
                    }
                }
            }

            FLog.v(TAG, mKeyWords.toString());
        }
    }


    private void readContent(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "File");
        // next() returns END_TAG only for File's own closing tag, because each child element is
        // consumed whole by its reader or by skip. Text events are ignored.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("Language")) {


                    readKeyWordsForLanguage(parser);


                } else {
                    skip(parser);
                }
            }
        }
    }


    private void readKeyWordsForLanguage(XmlPullParser parser) throws IOException, XmlPullParserException {
        Map<String, List<String>> keyWords = new LinkedHashMap<>();
        parser.require(XmlPullParser.START_TAG, ns, "Language");
        // A repeated language id replaces the map stored for the earlier one.
        String languageId = parser.getAttributeValue(null, "id");
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("Symbol")) {


                    addKeyWordsForSymbol(keyWords, parser);


                } else {
                    skip(parser);
                }
            }
        }

        mKeyWords.put(languageId, keyWords);
        FLog.v(TAG, mKeyWords.toString());
    }

    private void addKeyWordsForSymbol(Map<String, List<String>> keyWords,
                                      XmlPullParser parser) throws IOException, XmlPullParserException {
        List<String> keyWordsList = new ArrayList<>();

        parser.require(XmlPullParser.START_TAG, ns, "Symbol");
        String symbolName = parser.getAttributeValue(null, "name");
        // Several List elements under one Symbol all append to the same list. A repeated Symbol
        // name replaces the earlier list.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("List")) {


                    addKeyWordsFromList(keyWordsList, parser);


                } else {
                    skip(parser);
                }
            }
        }

        keyWords.put(symbolName, keyWordsList);

    }

    private void addKeyWordsFromList(List<String> keyWordsList,
                                     XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "List");
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("Word")) {


                    // Words are lowercased so they can be matched against a lowercased header.
                    // nextTag then moves to the Word's end tag, so a Word element may hold only
                    // whitespace.
                    keyWordsList.add(parser.getAttributeValue(null, "text").toLowerCase());
                    parser.nextTag();


                } else {
                    skip(parser);
                }
            }
        }
    }


    /**
     * Consumes the current element and all its children by counting nested start and end tags,
     * leaving the parser on that element's end tag. It must be called on a START_TAG.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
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
     * A symbol matches when one of its words is a substring of the lowercased header, and it is
     * added at most once per call, on its first matching word. Example: words [gold] for symbol
     * GOLD and the header "Gold prices rise" give "gold prices rise", which contains "gold", so
     * GOLD is added. An empty header or an unknown language adds nothing.
     */
    public void findKeyWords(NewsItem newsItem, String language) {
        Map<String, List<String>> keyWordsForLanguage = mKeyWords.get(language);
        if (!TextUtils.isEmpty(newsItem.header) && keyWordsForLanguage != null) {
            for (String key : keyWordsForLanguage.keySet()) {
                List<String> keyWordsForInstrument = keyWordsForLanguage.get(key);
                for (String keyWord : keyWordsForInstrument) {
                    if (newsItem.header.toLowerCase().contains(keyWord)) {
                        newsItem.addInstrument(key);
                        break;
                    }
                }
            }
        }

    }

    public void findKeyWords(List<NewsItem> news, String language) {
        for(NewsItem newsItem:news){
            findKeyWords(newsItem,language);
        }
        
    }

    /**
     * Returns the key-set view of the language's symbols, in file order.
     */
    public Collection<String> getInstruments(String language){
        Map<String, List<String>> keyWordsForLanguage = mKeyWords.get(language);
        return keyWordsForLanguage.keySet();
    }

    /**
     * A null selection returns allNews itself, not a copy, and an empty selection returns an empty
     * list. Otherwise each item with at least one selected instrument is kept once, in its
     * original order.
     */
    public List<NewsItem> filter(List<NewsItem> allNews, List<String> selectedInstruments) {
        List<NewsItem> filteredNews;
        if (selectedInstruments==null) {
            filteredNews = allNews;
        } else {
            filteredNews = new ArrayList<>();
            if (!selectedInstruments.isEmpty()) {
                for (NewsItem newsItem : allNews) {
                    for (String newsItemInstrument : newsItem.getInstruments()) {
                        if (selectedInstruments.contains(newsItemInstrument)) {
                            filteredNews.add(newsItem);
                            break;
                        }
                    }
                }
            }

        }
        return filteredNews;
    }

    /**
     * Applies the same rule as filter to a single item, and lets every item through when
     * filterEnabled is false.
     */
    public boolean available(NewsItem newsItem, List<String> selectedInstruments,boolean filterEnabled) {
        boolean result;
        if (!filterEnabled || selectedInstruments==null) {
            result = true;
        } else {
            result = false;
            if (!selectedInstruments.isEmpty()) {
                for (String newsItemInstrument : newsItem.getInstruments()) {
                    if (selectedInstruments.contains(newsItemInstrument)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }
}
