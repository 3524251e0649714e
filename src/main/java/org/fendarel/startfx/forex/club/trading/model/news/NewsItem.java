/*
 * Holds one news entry: id, header, date text and two flags, plus lists of link pairs and
 * instrument names filled through the add methods. The getters return the live lists, so changes
 * made through them alter the item. toString leaves both lists out.
 */
package org.fendarel.startfx.forex.club.trading.model.news;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class NewsItem {

    public long id;
    public String header;
    public String date;

    public boolean important;
    public boolean hasBody;

    private List<Pair<String, String>> mLinks = new ArrayList<Pair<String, String>>();
    private List<String> mInstruments = new ArrayList<String>();

    @Override
    public String toString() {
        return "NewsItem{" +
                "id=" + id +
                ", header='" + header + '\'' +
                ", date='" + date + '\'' +
                ", important=" + important +
                ", hasBody=" + hasBody +
                '}';
    }

    public List<Pair<String, String>> getLinks() {
        return mLinks;
    }

    public void addLink(Pair<String, String> link) {
        mLinks.add(link);
    }

    public List<String> getInstruments() {
        return mInstruments;
    }

    public void addInstrument(String instrument) {
        mInstruments.add(instrument);
    }
}
