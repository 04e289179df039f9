/*
 * Checks how PDFServiceRequest turns the pdfFieldKeys list of a request's content into a field
 * map, each key resolved by its sr. or subject. prefix against the request or its originator.
 * request() builds the request from a bare DTO, with the two remaining constructor arguments null,
 * and PDFActionTest builds its request with it too.
 */
package org.obleria.pdf.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.obleria.pdf.service.servicerequest.PDFServiceRequest;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;

class PDFServiceRequestTest {

	static PDFServiceRequest request(long id, Long originator, String content) {
		ServiceRequestDTO dto = new ServiceRequestDTO();
		dto.setId(id);
		dto.setOriginatorId(originator);
		dto.setContent(content);
		return new PDFServiceRequest(dto, null, null);
	}

	@Test
	void getFieldsResolvesEachPrefix() {
		// Subject keys are looked up through the context's Jdbi, so it is pointed at the test
		// database before the subject is inserted.
		PKIDMContext.setJDBI(Fixtures.JDBI);
		long subject = Fixtures.subject("Jane Roe", "jane@example.org", "{\"city\":\"Bonn\"}");
		PDFServiceRequest sr = request(7, subject, "{\"amount\":\"12.50\",\"pdfFieldKeys\":[\"sr.content.amount\",\"sr.id\","
				+ "\"subject.name\",\"subject.email\",\"subject.content.city\"]}");
		// Every value comes back as a string: request id 7 becomes "7", the city comes from the
		// subject's JSON content.
		assertEquals(Map.of("sr.content.amount", "12.50", "sr.id", "7", "subject.name", "Jane Roe",
				"subject.email", "jane@example.org", "subject.content.city", "Bonn"), sr.getFields());
	}

	@Test
	void getFieldsRefusesBadKeysAndValues() {
		// content -> message; none of these reaches the database
		String[][] cases = {
			{"{}", "Missing required content field pdfFieldKeys"},
			{"{\"pdfFieldKeys\":\"sr.id\"}", "Invalid type of content field pdfFieldKeys"},
			{"{\"pdfFieldKeys\":[\"amount\"]}", "Unknown key amount"},
			{"{\"pdfFieldKeys\":[\"sr.title\"]}", "Unknown field title"},
			{"{\"pdfFieldKeys\":[\"subject.phone\"]}", "Unknown field phone"},
			{"{\"pdfFieldKeys\":[\"sr.content.amount\"]}", "Field amount not found"},
			{"{\"pdfFieldKeys\":[\"sr.content.amount\"],\"amount\":12}", "Invalid type of field amount"},
		};
		for (String[] c : cases)
			assertEquals(c[1], assertThrows(RuntimeException.class, () -> request(1, null, c[0]).getFields()).getMessage(), c[0]);
	}
}
