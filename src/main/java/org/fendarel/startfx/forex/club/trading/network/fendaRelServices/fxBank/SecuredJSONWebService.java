package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

/**
 * Adds fixed basic credentials to every request of the base JSON service.
 */
public class SecuredJSONWebService extends JSONWebService {

    private final String login;
    private final String password;

    public SecuredJSONWebService(String serviceBaseUrl, String login, String password) {
        super(serviceBaseUrl);
        this.login = login;
        this.password = password;
    }

    @Override
    protected CredentialsProvider getCredentialsProvider() {
        final CredentialsProvider credProvider = super.getCredentialsProvider();
        // The credentials apply to any host and port the client contacts, not just the service
        // address.
        credProvider.setCredentials(
                new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                new UsernamePasswordCredentials(login, password));
        return credProvider;
    }
}
