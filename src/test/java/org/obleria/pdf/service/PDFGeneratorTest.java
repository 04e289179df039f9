/*
 * Runs PDFGenerator against LibreOffice, reached through the UNO URL and directories in the PDF_*
 * environment variables. One test holds two concurrent calls between export and read-back to show
 * that each caller gets its own PDF; the other counts the desktop's open components around a
 * failing call to show that it leaves none behind.
 */
package org.obleria.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.star.container.XEnumeration;
import com.sun.star.frame.XDesktop;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The generator the service shares between requests, against LibreOffice. */
class PDFGeneratorTest {
	static final String TEMPLATE = "TextTemplateWithUserFields", UNO = System.getenv("PDF_UNOURL"),
			SERVERDIR = System.getenv("PDF_SERVERDIR"), CLIENTDIR = System.getenv("PDF_CLIENTDIR");

	@Test
	void concurrentCallsGetTheirOwnPdf() throws Exception {
		// both calls have exported their PDF before either reads it back
		CyclicBarrier exported = new CyclicBarrier(2);
		// exportAsPDF is hooked so each call waits, after writing its PDF, until the other has
		// written its own; were both written to one place, the later export would overwrite the
		// earlier before either was read back.
		PDFGenerator gen = new PDFGenerator(UNO, SERVERDIR, CLIENTDIR) {
			@Override
			protected void exportAsPDF(XComponent doc, String fileUrl) throws com.sun.star.io.IOException {
				super.exportAsPDF(doc, fileUrl);
				try {
					// A 20 second limit turns a call that never reaches export into a failure
					// instead of a hang.
					exported.await(20, TimeUnit.SECONDS);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		List<CompletableFuture<byte[]>> pdfs = List.of("Acme Corp", "Example Ltd").stream()
				.map(company -> CompletableFuture.supplyAsync(() -> {
					try {
						// Each task fills only the Company field, so the two PDFs differ in
						// exactly that value.
						return gen.getPDFFromTemplate(TEMPLATE, Map.of("Company", company));
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				})).toList();
		String acme = LauncherTest.pdfText(pdfs.get(0).get()), example = LauncherTest.pdfText(pdfs.get(1).get());
		assertTrue(acme.contains("Acme Corp") && !acme.contains("Example Ltd"), acme);
		assertTrue(example.contains("Example Ltd") && !example.contains("Acme Corp"), example);
	}

	@Test
	void failedCallLeavesNoDocumentOpen() throws Exception {
		PDFGenerator gen = new PDFGenerator(UNO, SERVERDIR, CLIENTDIR);
		XDesktop desktop = UnoRuntime.queryInterface(XDesktop.class, gen.getComponentLoader());
		int open = 0;
		for (XEnumeration e = desktop.getComponents().createEnumeration(); e.hasMoreElements(); e.nextElement())
			open++;
		// A null field map only serves to make the call throw; the open count taken before must be
		// matched afterwards.
		assertThrows(NullPointerException.class, () -> gen.getPDFFromTemplate(TEMPLATE, null));
		for (XEnumeration e = desktop.getComponents().createEnumeration(); e.hasMoreElements(); e.nextElement())
			open--;
		assertEquals(0, open);
	}
}
