/*
 * Stand-in servers: starts all of them on 127.0.0.1 (dealing, real-time quotes, history, news and
 * the FX bank web API) and points the app's server settings at them. Runnable alone:
 *   mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=org.fendarel.startfx.forex.club.trading.stubs.StubServers
 * takes the first port as an argument (default 9001) and uses it and the four after it.
 */
package org.fendarel.startfx.forex.club.trading.stubs;

import java.io.IOException;

import android.content.Context;

import org.fendarel.startfx.forex.club.trading.data.TransportPreferences;
import org.fendarel.startfx.forex.club.trading.data.TransportPreferences.ServerType;

public class StubServers {

    public final DealingServer dealing;
    public final RealTimeServer realTime;
    public final HistoryServer history;
    public final NewsServer news;
    public final FxBankServer fxBank;

    /**
     * @param firstPort the dealing server's port, the others follow it; 0 takes free ports.
     */
    public StubServers(int firstPort) {
        dealing = new DealingServer(firstPort);
        realTime = new RealTimeServer(firstPort == 0 ? 0 : firstPort + 1);
        history = new HistoryServer(firstPort == 0 ? 0 : firstPort + 2);
        news = new NewsServer(firstPort == 0 ? 0 : firstPort + 3);
        fxBank = new FxBankServer(firstPort == 0 ? 0 : firstPort + 4);
    }

    public void start() throws IOException {
        dealing.start();
        realTime.start();
        history.start();
        news.start();
        fxBank.start();
        // Accounts opened through the web API can log in to the dealing server, and its payment
        // links lead to the web API's payment page.
        fxBank.setAccountListener(new FxBankServer.AccountListener() {
            @Override
            public void onAccountCreated(String login, String password) {
                dealing.addAccount(login, password);
            }
        });
        dealing.setPaymentBaseUrl("http://127.0.0.1:" + fxBank.getPort());
    }

    public void stop() {
        fxBank.stop();
        news.stop();
        history.stop();
        realTime.stop();
        dealing.stop();
    }

    /** Stores the servers' addresses in the app's server settings, as a user does on its screen. */
    public void pointApp(Context context) {
        TransportPreferences preferences = TransportPreferences.get(context);
        for (ServerType type : preferences.getServerTypes()) {
            preferences.setAddress(type, address(type));
            preferences.setPort(type, port(type));
        }
    }

    private String address(ServerType type) {
        switch (type) {
            case FX_BANK_PAYMENT_SETTINGS:
                return fxBank.paymentSettingsUrl();
            case FX_BANK_ACCOUNT_OPENING:
                return fxBank.accountOpeningUrl();
            default:
                return "127.0.0.1";
        }
    }

    private int port(ServerType type) {
        switch (type) {
            case REALTIME:
                return realTime.getPort();
            case HISTORY:
                return history.getPort();
            case NEWS:
                return news.getPort();
            case FX_BANK_PAYMENT_SETTINGS:
            case FX_BANK_ACCOUNT_OPENING:
                return fxBank.getPort();
            default:
                return dealing.getPort();
        }
    }

    public static void main(String[] args) throws Exception {
        StubServers servers = new StubServers(args.length > 0 ? Integer.parseInt(args[0]) : 9001);
        servers.start();
        for (ServerType type : ServerType.values()) {
            System.out.println(type + " " + servers.address(type) + " " + servers.port(type));
        }
        System.out.println("Login demo / demo. Ctrl-C stops the servers.");
        Thread.currentThread().join();
    }

}
