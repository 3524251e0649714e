/*
 * Parses news header lines into NewsItem objects and returns null instead of throwing when a line
 * cannot be read. History lines hold the id, date, time, importance flag and body flag, with the
 * rest of the line as the header. Live lines carry two extra leading characters that
 * parseNewsItemRuntime strips before delegating to the history parser.
 */
package org.fendarel.startfx.forex.club.trading.network.protocol.news;

import org.fendarel.startfx.forex.club.trading.app.FLog;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;

public class NewsProtocolParser {
    // ============================================================================
    // Const
    // ============================================================================
	public static final String TAG = NewsProtocolParser.class.getSimpleName();


    // ============================================================================
    // Methods
    // ============================================================================


    public NewsItem parseNewsItemHistory(String newsItemLine) {
    	FLog.v(TAG, newsItemLine);
        NewsItem newsItem = new NewsItem();
        String[] newsItemParts = newsItemLine.split(" ");
        // At least six tokens are needed, since the header starts at the sixth; a shorter line
        // gives null.
        if (newsItemParts.length < 6) {
        	newsItem = null;
        } else {
        	try {
                newsItem.id = Long.parseLong(newsItemParts[0]);
                newsItem.date = newsItemParts[1] + " " + newsItemParts[2];
                // A flag is true only for the exact text "1"; any other value, including "true",
                // gives false.
                newsItem.important = newsItemParts[3].equals("1");
                newsItem.hasBody = newsItemParts[4].equals("1");
                // the header is the rest of the line after the first five space-separated fields
                int shift = 0;
                // Each of the first five tokens plus its trailing space is skipped, e.g. "12 D T 1
                // 0 Big news" gives 3+2+2+2+2 = 11, leaving "Big news" with its inner spaces
                // intact.
                for (int i = 0; i < 5; ++i) {
                	shift += newsItemParts[i].length() + 1;
                }
                newsItem.header = newsItemLine.substring(shift);        		
			} catch (Exception e) {
				// Any failure, such as a non-numeric id, is turned into a null result rather than
				// an exception.
				newsItem = null;
			}
        }
        return newsItem;
    }

    public NewsItem parseNewsItemRuntime(String newsItemLine) {
    	FLog.v(TAG, newsItemLine);
    	NewsItem newsItem = null;
    	try {
    		// The first two characters are dropped before history parsing; a line shorter than two
    		// characters throws, and the exception is swallowed so the result stays null.
    		newsItem = parseNewsItemHistory(newsItemLine.substring(2));
    	} catch (Exception e) {
		}
    	return newsItem;
    }
}
