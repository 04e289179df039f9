package org.obleria.pkiapi;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Lets a request through only when it came over TLS with a client certificate and, once
 * authorized clients were added, only when that certificate's subject is one of them. Any other
 * request is answered 403.
 */
public class EnforceTLSFilter implements Filter {

	private final Set<X500Principal> authorizedClients = new HashSet<>();

	public void addAuthorizedClient(X500Principal client) {
		authorizedClients.add(client);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute("jakarta.servlet.request.X509Certificate");
		if (request.isSecure() && certs != null && certs.length > 0
				&& (authorizedClients.isEmpty() || authorizedClients.contains(certs[0].getSubjectX500Principal()))) {
			chain.doFilter(request, response);
		} else {
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
		}
	}
}
