package org.obleria.pdf.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF generating service.
 * 
 * Expects a JSON body with a "fields" object mapping user field names to values.
 */
public class PDFServlet extends HttpServlet {

	final Logger logger = LoggerFactory.getLogger(PDFServlet.class);
	
	public static final String TEXT_PLAIN = "text/plain";
	public static final String APPLICATION_PDF = "application/pdf";
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		logger.info( "doPost");
		// get json input
		String json = getJSON( req);
		
		// Java JSON POJO
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String,Object> map = objectMapper.readValue(json, new TypeReference<Map<String,Object>>(){});
		// "fields" must be a JSON object of string values. If it is absent, null reaches the
		// generator, and the failure is answered below.
		Map<String,String> fields = (Map<String,String>)map.get("fields");

		// Get the bootstrapped PDF generator
		PDFGenerator gen = (PDFGenerator)req.getServletContext().getAttribute(PDFServletContextListener.ATTRIBUTE_PDFGEN);
		
		// generate the pdf from the template name and fields map
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// The template name is fixed; the request only supplies field values.
			byte[] pdf = gen.getPDFFromTemplate("TextTemplateWithUserFields", fields);
			baos.write( pdf);
		} catch (Exception e) {
			// On any failure the stack trace is printed and the client gets a server error, no PDF.
			e.printStackTrace();
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "PDF generation failed");
			return;
		} 
		
		// write the pdf to the client
		resp.setContentType( APPLICATION_PDF);
		// The body is buffered first, so its exact length is known before writing.
		resp.setContentLength(baos.size());		
		OutputStream out = resp.getOutputStream();
		baos.writeTo(out);
		out.close();		
	}

	private String getJSON(HttpServletRequest req)  throws IOException{
		return req.getReader().lines().collect(Collectors.joining());
	}
	
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		logger.info( "doGet");
	}
}
