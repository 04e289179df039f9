/*
 * Starts the whole service through Launcher.main and talks to it as an outside client would: plain
 * HTTP on 18080 and HTTPS with client certificates on 18443. Service requests are inserted with
 * Fixtures and run through the /api/sr/{id}/action endpoint, and the mail they send is read back
 * from the GreenMail SMTP server registered below. PDFs from responses and attachments are turned
 * into text with PDFBox and searched for the expected values. The server and the mailbox are
 * shared by all tests of the class, so mail tests use fresh recipient addresses to see only their
 * own messages.
 */
package org.obleria.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandler;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.obleria.pdf.service.jetty.Launcher;

/** The service as its main starts it, with LibreOffice, PostgreSQL and GreenMail. */
class LauncherTest {
	/**
	 * The same two ports start() waits on before any test runs.
	 */
	static final String HTTP = "http://localhost:18080", HTTPS = "https://localhost:18443";
	static final ObjectMapper om = new ObjectMapper();

	@RegisterExtension
	static final GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP).withPerMethodLifecycle(false);

	@BeforeAll
	static void start() throws Exception {
		// The service runs on its own thread so this method can go on; as a daemon it does not
		// keep the JVM alive once the tests end.
		Thread t = new Thread(() -> Launcher.main(new String[0]));
		t.setDaemon(true);
		t.start();
		// Polls each port until a connection opens: up to 301 attempts 100 ms apart, about 30
		// seconds, rethrowing the last connect failure at the end or as soon as the launcher
		// thread has died.
		for (int port : new int[] {18080, 18443})
			for (int i = 0; ; i++)
				try (Socket s = new Socket("localhost", port)) {
					break;
				} catch (Exception e) {
					if (i == 300 || !t.isAlive())
						throw e;
					Thread.sleep(100);
				}
	}

	/** A client trusting trust.p12 that shows the certificate in keystore, if any. */
	static HttpClient client(String keystore) throws Exception {
		char[] pw = "changeit".toCharArray();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The server's certificate must chain to an entry of trust.p12; the same password opens
		// the stores and their keys.
		tmf.init(KeyStore.getInstance(new File("src/test/resources/tls/trust.p12"), pw));
		// With no key managers the handshake presents no client certificate; the authorization
		// test expects 403 for such a call.
		KeyManager[] km = null;
		if (keystore != null) {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(KeyStore.getInstance(new File("src/test/resources/tls/" + keystore), pw), pw);
			km = kmf.getKeyManagers();
		}
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(km, tmf.getTrustManagers(), null);
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(ssl).build();
	}

	static <T> HttpResponse<T> post(HttpClient c, String url, String json, BodyHandler<T> h) throws Exception {
		return c.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString(json)).build(), h);
	}

	static HttpResponse<String> action(HttpClient c, String base, long id) throws Exception {
		// Every action call sends the same body, naming action.pdf and user 1; only the request id
		// and the base URL vary.
		return post(c, base + "/api/sr/" + id + "/action", "{\"action\":\"action.pdf\",\"user\":1}", BodyHandlers.ofString());
	}

	/** A new invoice request whose originator has the given address; answers its id. */
	static long invoice(String email, String template) {
		long subject = Fixtures.subject("Jane Buyer", email, "{}");
		// The template name is put into the JSON unescaped, so it must not contain quotes; the
		// four field keys make the action fill in the request id, the content amount and the
		// originator's name and email.
		return Fixtures.serviceRequest("Invoice", subject, "{\"pdfTemplate\":\"" + template + "\",\"amount\":\"99.90 EUR\","
				+ "\"pdfFieldKeys\":[\"sr.id\",\"sr.content.amount\",\"subject.name\",\"subject.email\"]}");
	}

	static MimeMessage[] inbox(String address) {
		// Selects by the recipient address GreenMail stored the message under, so the BCC archive
		// copy is found by its own address.
		return mail.findReceivedMessages(u -> u.getEmail().equals(address), m -> true).toArray(MimeMessage[]::new);
	}

	static String pdfText(byte[] pdf) throws Exception {
		try (PDDocument doc = Loader.loadPDF(pdf)) {
			return new PDFTextStripper().getText(doc);
		}
	}

	@Test
	void servesStaticFiles() throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create(HTTP + "/index.html")).build(), BodyHandlers.ofString());
		assertEquals(200, r.statusCode());
		// Passes only when the served page matches the resource file exactly.
		assertEquals(Files.readString(Path.of("src/test/resources/www/index.html")), r.body());
	}

	@Test
	void pdfServiceFillsFields() throws Exception {
		// Two field sets in turn, so every value checked must come from the request just made.
		for (Map<String, String> fields : List.of(
				Map.of("Company", "Example Ltd", "Contact", "Max Mustermann", "ZIP", "12345", "City", "Sampletown", "State", "Germany"),
				Map.of("Company", "Acme Corp", "Contact", "Erika Muster", "ZIP", "54321", "City", "Otherville", "State", "Austria"))) {
			HttpResponse<byte[]> r = post(HttpClient.newHttpClient(), HTTP + "/pdfservice",
					om.writeValueAsString(Map.of("fields", fields)), BodyHandlers.ofByteArray());
			assertEquals("application/pdf", r.headers().firstValue("Content-Type").orElse(null));
			String text = pdfText(r.body());
			fields.values().forEach(v -> assertTrue(text.contains(v), v + " missing in " + text));
		}
	}

	@Test
	void pdfServiceFailsWithoutFields() throws Exception {
		// A body with no fields object; expected to end in status 500 with the generator's error
		// text in the body.
		HttpResponse<String> r = post(HttpClient.newHttpClient(), HTTP + "/pdfservice", "{}", BodyHandlers.ofString());
		assertEquals(500, r.statusCode());
		assertTrue(r.body().contains("PDF generation failed"), r.body());
	}

	@Test
	void actionMailsFilledInvoice() throws Exception {
		// nanoTime makes the address unique on the shared mail server, so the counts of exactly
		// one below see no other test's mail.
		String email = "buyer" + System.nanoTime() + "@example.org";
		long id = invoice(email, "Invoice");
		HttpResponse<String> r = action(client("client.p12"), HTTPS, id);
		assertEquals(200, r.statusCode());
		assertEquals("COMPLETED", om.readTree(r.body()).get("state").asText());

		// GreenMail keeps one copy per recipient: the originator's and the BCC archive's
		MimeMessage[] to = inbox(email), bcc = inbox("archive@obleria.org");
		assertEquals(1, to.length);
		assertEquals(1, bcc.length);
		MimeMessage m = to[0];
		assertEquals(email, m.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("Invoice #" + id, m.getSubject());
		assertEquals(m.getSubject(), bcc[0].getSubject());

		Multipart parts = (Multipart) m.getContent();
		// The mail text is compared with CRLF line ends turned into \n.
		assertEquals("Dear Jane Buyer,\n\nplease find attached invoice #" + id + " over 99.90 EUR.\nThis mail was sent to "
				+ email + ".\n", parts.getBodyPart(0).getContent().toString().replace("\r\n", "\n"));
		Part pdf = parts.getBodyPart(1);
		assertEquals("Invoice.pdf", pdf.getFileName());
		String text = pdfText(pdf.getInputStream().readAllBytes());
		for (String v : List.of("Jane Buyer", email, "99.90 EUR", Long.toString(id)))
			assertTrue(text.contains(v), v + " missing in " + text);
	}

	@Test
	void actionRefusesUnknownIdAndUnauthorizedCallers() throws Exception {
		long id = invoice("buyer@example.org", "Invoice");
		// The authorized client gets 404 for an id with no row; the three calls that follow use an
		// existing request and are refused with 403: no certificate, an unauthorized certificate,
		// and the authorized certificate over plain HTTP.
		assertEquals(404, action(client("client.p12"), HTTPS, -1).statusCode());
		assertEquals(403, action(client(null), HTTPS, id).statusCode());
		assertEquals(403, action(client("other.p12"), HTTPS, id).statusCode());
		assertEquals(403, action(client("client.p12"), HTTP, id).statusCode());
	}

	@Test
	void actionFailsForTemplateOutsideTemplateDirectory() throws Exception {
		String email = "buyer" + System.nanoTime() + "@example.org";
		// The call itself answers 200; the failure is reported in the JSON body as state FAILED
		// with the reason in detail.
		HttpResponse<String> r = action(client("client.p12"), HTTPS, invoice(email, "../x"));
		assertEquals(200, r.statusCode());
		assertEquals("FAILED", om.readTree(r.body()).get("state").asText());
		assertTrue(om.readTree(r.body()).get("detail").asText().contains("Invalid template name ../x"), r.body());
		// No mail reached the originator, since the template was refused.
		assertEquals(0, inbox(email).length);
	}
}
