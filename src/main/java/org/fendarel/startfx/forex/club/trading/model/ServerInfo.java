/*
 * Groups connection status for five server links, one ServerInfoItem each, each link having an
 * optional build version.
 */
package org.fendarel.startfx.forex.club.trading.model;

public class ServerInfo {

    /**
     * Creating every item here makes all five fields non-null after construction, each starting
     * disconnected with an empty ip; infoBuildItem stays null until it is set.
     */
    public ServerInfo(){
        realInfo = new ServerInfoItem();
        dealerInfo = new ServerInfoItem();
        realtimeInfo = new ServerInfoItem();
        historyInfo = new ServerInfoItem();
        newsInfo = new ServerInfoItem();
    }

    public ServerInfoItem realInfo;
    public ServerInfoItem dealerInfo;
    public ServerInfoItem realtimeInfo;
    public ServerInfoItem historyInfo;
    public ServerInfoItem newsInfo;


    public static class ServerInfoItem{
        public boolean isConnected = false;
        public String ip = "";
        public ServerInfoBuildItem infoBuildItem;

        public static class ServerInfoBuildItem{
            public final int major;
            public final int minor;
            public final int release;
            public final long build;

            public ServerInfoBuildItem(int major, int minor, int release, long build) {
                this.major = major;
                this.minor = minor;
                this.release = release;
                this.build = build;
            }

            /**
             * Formats as major.minor.release (build); for example 1, 2, 3 and 456 give 1.2.3
             * (456).
             */
            @Override
            public String toString(){
                final StringBuilder sb = new StringBuilder();
                sb.append(major).append(".").append(minor).append(".").append(release).append(" (").append(build).append(")");
                return sb.toString();
            }
        }
    }
}
