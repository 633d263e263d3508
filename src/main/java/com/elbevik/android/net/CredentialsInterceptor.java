/*
 * Adds basic authentication to outgoing requests before any challenge arrives. For each request it
 * looks up credentials for the target host in the context's credentials provider. If some exist
 * and no scheme is chosen yet, it installs a BasicScheme, so the first request already carries
 * them instead of waiting for a 401.
 */
package com.elbevik.android.net;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;

// Sends basic auth credentials up front when the target host has some.
final class CredentialsInterceptor implements HttpRequestInterceptor {
	CredentialsInterceptor(ApiClient client) {
	}

	public final void process(HttpRequest request,
			HttpContext context) throws HttpException, IOException {
		AuthState authState = (AuthState) context
				.getAttribute("http.auth.target-scope");
		CredentialsProvider credentialsProvider = (CredentialsProvider) context
				.getAttribute("http.auth.credentials-provider");
		HttpHost targetHost = (HttpHost) context
				.getAttribute("http.target_host");
		if (authState.getAuthScheme() == null) {
			// A host with no explicit port has port -1, which AuthScope treats as any port.
			AuthScope authScope = new AuthScope(targetHost
					.getHostName(), targetHost.getPort());
			Credentials credentials = credentialsProvider
					.getCredentials(authScope);
			if (credentials != null) {
				authState.setAuthScheme(new BasicScheme());
				authState.setCredentials(credentials);
			}
		}
	}
}
