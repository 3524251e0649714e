package org.fendarel.startfx.forex.club.trading.model;

/**
 * Name and password a connection logs in with.
 */
public class User {

    /**
     * Both fields are set only by the constructor and never checked for null.
     */
    public final String username;
    public final String password;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

}
