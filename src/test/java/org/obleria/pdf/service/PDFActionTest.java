package org.obleria.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obleria.pdf.service.action.PDFAction;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;

class PDFActionTest {

	@Test
	void templateOutsideTemplateDirectoryFails(@TempDir Path clientdir) throws Exception {
		// a sibling whose name starts with "template", with a readable mail text in it
		Files.createDirectories(clientdir.resolve("template"));
		Files.writeString(Files.createDirectories(clientdir.resolve("template2")).resolve("x.txt"), "text {sr.id}");
		// mail is sent only after the PDF is generated; this generator fails the test when reached
		PDFGenerator gen = new PDFGenerator(null, null, null) {
			@Override
			public byte[] getPDFFromTemplate(String template, Map<String, String> map) {
				throw new AssertionError("PDF generated for " + template);
			}
		};
		PDFAction action = new PDFAction(PDFServiceRequestTest.request(1, null,
				"{\"pdfTemplate\":\"../template2/x\",\"pdfFieldKeys\":[\"sr.id\"]}"), gen, clientdir.toString(), 1L);
		JSONActionResult result = action.execute();
		assertEquals(ServiceRequestActionStates.FAILED, result.getState());
		assertTrue(result.getDetail().contains("Invalid template name ../template2/x"), result.getDetail());
	}
}
