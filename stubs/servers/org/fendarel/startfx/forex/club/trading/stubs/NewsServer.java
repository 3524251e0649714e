/*
 * Stand-in for the news server (TransportPreferences.ServerType.NEWS), on 127.0.0.1. It holds a
 * list of news items: 40 made at start (one every 7 minutes before it, ids from 7001), and a new
 * live one every 3 s after it (setLiveInterval). Each item is about one of Market's instruments;
 * its header says which of the two currencies rose over the hour before the item (from Market's
 * prices) and is written in the session's language (rus_eng and eng_pt take one of their two by
 * the id); every fourth item is important; two in three have a body (in English) with the prices.
 *
 * Protocol (single CRLF lines; greeting on accept; "OK"/"BAD <reason>"; multi-line replies "OK", lines, "."):
 *   USER <name> <password>   -> OK    (any credentials; needed for all below)
 *   OPT language=<lang>      -> OK    (eng rus rus_eng cn_simp cn_trad pt eng_pt; eng at first)
 *   OPT charset=<charset>    -> OK    (the charset of what is sent after the reply; UTF-8 at first)
 *   HISN <count>             -> OK, the <count> newest items, newest first, .
 *   GET <id>                 -> OK, the header, the body lines, .    (BAD for an unknown id or an item without body)
 *   STAR                     -> OK; then each new item is sent as "N " + item line
 *   STOP                     -> OK (no new items after it)
 * Item line: "<id> <HH:mm:ss> <dd/MM/yyyy> <important 1|0> <hasBody 1|0> <header>", time in GMT.
 * A body line but the last ends with the two characters \r\n (a backslash and r, a backslash and
 * n), which the app turns into line breaks.
 */
package org.fendarel.startfx.forex.club.trading.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NewsServer extends LineServer {

    public static final List<String> LANGUAGES = Arrays.asList("eng", "rus", "rus_eng", "cn_simp", "cn_trad", "pt", "eng_pt");
    private static final long FIRST_ID = 7001;
    private static final int START_ITEMS = 40;

    /** Currency names (EUR USD GBP CHF JPY AUD) and the header pattern, by language. */
    private static final List<String> CURRENCIES = Arrays.asList("EUR", "USD", "GBP", "CHF", "JPY", "AUD");
    private static final Map<String, String[]> NAMES = new HashMap<String, String[]>();
    private static final Map<String, String> HEADERS = new HashMap<String, String>();

    static {
        NAMES.put("eng", new String[]{"euro", "US dollar", "pound", "Swiss franc", "yen", "Australian dollar"});
        NAMES.put("rus", new String[]{"евро", "доллар США", "фунт", "швейцарский франк", "иена", "австралийский доллар"});
        NAMES.put("pt", new String[]{"euro", "dólar americano", "libra", "franco suíço", "iene", "dólar australiano"});
        NAMES.put("cn_simp", new String[]{"欧元", "美元", "英镑", "瑞郎", "日元", "澳元"});
        NAMES.put("cn_trad", new String[]{"歐元", "美元", "英鎊", "瑞郎", "日圓", "澳元"});
        HEADERS.put("eng", "%s/%s: the %s gains on the %s");
        HEADERS.put("rus", "%s/%s: %s растёт, %s дешевеет");
        HEADERS.put("pt", "%s/%s: %s sobe, %s cai");
        HEADERS.put("cn_simp", "%s/%s：%s上涨，%s下跌");
        HEADERS.put("cn_trad", "%s/%s：%s上漲，%s下跌");
    }

    private static class Item {
        final long id;
        final long time;
        final Market.Instrument instrument;

        Item(long id, long time) {
            this.id = id;
            this.time = time;
            this.instrument = Market.INSTRUMENTS.get((int) (id % Market.INSTRUMENTS.size()));
        }

        boolean important() {
            return id % 4 == 0;
        }

        boolean hasBody() {
            return id % 3 != 0;
        }

        /** The header in the language; the mixed ones take one of their two by the id. */
        String header(String language) {
            if (language.equals("rus_eng") || language.equals("eng_pt")) {
                language = language.split("_")[(int) (id % 2)];
            }
            String[] names = NAMES.get(language);
            String base = names[CURRENCIES.indexOf(instrument.baseVal)];
            String quote = names[CURRENCIES.indexOf(instrument.quoteVal)];
            boolean baseRose = instrument.mid(time).compareTo(instrument.mid(time - 3_600_000)) >= 0;
            return String.format(HEADERS.get(language), instrument.baseVal, instrument.quoteVal,
                    baseRose ? base : quote, baseRose ? quote : base);
        }

        String line(String language) {
            return id + " " + formatTime(time) + " " + (important() ? 1 : 0) + " " + (hasBody() ? 1 : 0) + " " + header(language);
        }

        List<String> body() {
            BigDecimal hourAgo = instrument.mid(time - 3_600_000);
            BigDecimal now = instrument.mid(time);
            String pair = instrument.baseVal + "/" + instrument.quoteVal;
            return Arrays.asList(
                    pair + " traded at " + now.toPlainString() + " at " + formatTime(time) + " GMT.\\r\\n",
                    "An hour earlier it stood at " + hourAgo.toPlainString() + ", a change of "
                            + now.subtract(hourAgo).divide(instrument.tick()).toBigInteger() + " points.\\r\\n",
                    "Risk warning: use a stop loss.");
        }
    }

    /** In id order, oldest first. */
    private final List<Item> mItems = new ArrayList<Item>();
    private long mLiveInterval = 3000;

    public NewsServer(int port) {
        super(port, "news");
    }

    /** How often a new live item comes (3 s unless set); set before start(). */
    public void setLiveInterval(long millis) {
        mLiveInterval = millis;
    }

    @Override
    public void start() throws IOException {
        long now = nowSecond();
        synchronized (mItems) {
            for (int i = 0; i < START_ITEMS; i++) {
                mItems.add(new Item(FIRST_ID + i, now - (START_ITEMS - i) * 7 * 60_000L));
            }
        }
        super.start();
        mTimer.scheduleAtFixedRate(this::addLiveItem, mLiveInterval, mLiveInterval, TimeUnit.MILLISECONDS);
    }

    @Override
    protected Session newSession(Socket socket) throws IOException {
        return new NewsSession(socket);
    }

    /** The id of the newest item. */
    public long getNewestId() {
        synchronized (mItems) {
            return mItems.get(mItems.size() - 1).id;
        }
    }

    private void addLiveItem() {
        Item item;
        synchronized (mItems) {
            item = new Item(getNewestId() + 1, nowSecond());
            mItems.add(item);
        }
        for (Session session : sessions()) {
            ((NewsSession) session).push(item);
        }
    }

    private Item find(long id) {
        synchronized (mItems) {
            for (Item item : mItems) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    private class NewsSession extends Session {
        private String mLanguage = "eng";
        private boolean mStreaming;

        NewsSession(Socket socket) throws IOException {
            super(socket);
        }

        @Override
        protected void handle(Command command) throws IOException {
            if (!loggedIn && !command.name.equals("USER")) {
                bad("not logged in");
                return;
            }
            switch (command.name) {
                case "USER":
                    login(command);
                    break;
                case "OPT":
                    option(command.args);
                    break;
                case "HISN":
                    history(command.args);
                    break;
                case "GET":
                    body(command.args);
                    break;
                case "STAR":
                case "STOP":
                    synchronized (this) {
                        mStreaming = command.name.equals("STAR");
                        ok();
                    }
                    break;
                default:
                    bad("unknown command " + command.name);
            }
        }

        private void option(List<String> args) throws IOException {
            String[] option = args.size() == 1 ? args.get(0).split("=", 2) : new String[0];
            if (option.length == 2 && option[0].equals("language") && LANGUAGES.contains(option[1])) {
                mLanguage = option[1];
                ok();
            } else if (option.length == 2 && option[0].equals("charset") && Charset.isSupported(option[1])) {
                ok();
                charset = Charset.forName(option[1]);
            } else {
                bad("unknown option " + String.join(" ", args));
            }
        }

        private void history(List<String> args) throws IOException {
            int count;
            try {
                count = args.size() == 1 ? Integer.parseInt(args.get(0)) : -1;
            } catch (NumberFormatException e) {
                count = -1;
            }
            if (count < 1) {
                bad("syntax: HISN <count>");
                return;
            }
            List<String> lines = new ArrayList<String>();
            synchronized (mItems) {
                for (int i = mItems.size() - 1; i >= 0 && lines.size() < count; i--) {
                    lines.add(mItems.get(i).line(mLanguage));
                }
            }
            okLines(lines);
        }

        private void body(List<String> args) throws IOException {
            Item item = null;
            try {
                item = args.size() == 1 ? find(Long.parseLong(args.get(0))) : null;
            } catch (NumberFormatException ignored) {
            }
            if (item == null) {
                bad("unknown news " + String.join(" ", args));
            } else if (!item.hasBody()) {
                bad("no body for news " + item.id);
            } else {
                List<String> lines = new ArrayList<String>();
                lines.add(item.header(mLanguage));
                lines.addAll(item.body());
                okLines(lines);
            }
        }

        synchronized void push(Item item) {
            if (mStreaming) {
                try {
                    send("N " + item.line(mLanguage));
                } catch (IOException e) {
                    close();
                }
            }
        }
    }
}
