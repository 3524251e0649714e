package org.fendarel.startfx.forex.club.trading.network.fendaRelServices.fxBank;

import java.net.URI;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

/**
 * Adds fixed basic credentials to the requests of the base JSON service to its own address.
 */
public class SecuredJSONWebService extends JSONWebService {

    private final String login;
    private final String password;
    private final URI serviceUri;

    public SecuredJSONWebService(String serviceBaseUrl, String login, String password) {
        super(serviceBaseUrl);
        this.serviceUri = URI.create(serviceBaseUrl);
        this.login = login;
        this.password = password;
    }

    @Override
    protected CredentialsProvider getCredentialsProvider() {
        final CredentialsProvider credProvider = super.getCredentialsProvider();
        // The credentials apply only to the host and port of the service address, so a redirect
        // to another host does not get them.
        credProvider.setCredentials(
                new AuthScope(serviceUri.getHost(), serviceUri.getPort()),
                new UsernamePasswordCredentials(login, password));
        return credProvider;
    }
}
