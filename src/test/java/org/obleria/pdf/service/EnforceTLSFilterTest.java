/*
 * Runs EnforceTLSFilter outside a server, with requests and responses built as dynamic proxies, so
 * the secure flag and the client certificate can be set per call. filter() makes one doFilter call
 * and reports 200 when the chain lambda ran, or otherwise the status the filter gave to sendError;
 * cert() loads a certificate from a PKCS#12 file in the test resources.
 */
package org.obleria.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;
import org.obleria.pkiapi.EnforceTLSFilter;

/** The filter cases the running service cannot reach. */
class EnforceTLSFilterTest {

	static X509Certificate cert(String name) throws Exception {
		char[] pw = "changeit".toCharArray();
		// The alias looked up is the file's base name, so client.p12 must hold an entry named
		// client.
		return (X509Certificate) KeyStore.getInstance(new File("src/test/resources/tls/" + name + ".p12"), pw).getCertificate(name);
	}

	static <T> T fake(Class<T> type, InvocationHandler h) {
		// Every interface method call goes to the handler; a null answer for a method with a
		// primitive return type throws at the call.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h));
	}

	/** Answers 200 when the chain was called, else the status sent. */
	static int filter(EnforceTLSFilter f, boolean secure, X509Certificate cert) throws Exception {
		// Stays 0 when the filter neither calls the chain nor sends an error, so such a filter
		// yields neither 200 nor 403.
		int[] status = {0};
		// the filter asks only isSecure and the certificate attribute, and calls only sendError(int)
		ServletRequest req = fake(ServletRequest.class,
				(p, m, a) -> m.getName().equals("isSecure") ? secure : cert == null ? null : new X509Certificate[] {cert});
		f.doFilter(req, fake(HttpServletResponse.class, (p, m, a) -> status[0] = (Integer) a[0]), (rq, rs) -> status[0] = 200);
		return status[0];
	}

	@Test
	void anyCertificatePassesWhenNoClientIsAdded() throws Exception {
		assertEquals(200, filter(new EnforceTLSFilter(), true, cert("other")));
	}

	@Test
	void secureRequestWithoutCertificateIsRefused() throws Exception {
		assertEquals(403, filter(new EnforceTLSFilter(), true, null));
	}

	@Test
	void insecureRequestWithAllowedCertificateIsRefused() throws Exception {
		EnforceTLSFilter f = new EnforceTLSFilter();
		f.addAuthorizedClient(new X500Principal("CN=Test Client,O=Obleria"));
		// Same filter and same authorized certificate: the request passes only while isSecure
		// answers true.
		assertEquals(200, filter(f, true, cert("client")));
		assertEquals(403, filter(f, false, cert("client")));
	}
}
