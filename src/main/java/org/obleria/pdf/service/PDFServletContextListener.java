/*
 * Builds the shared services when the web application starts and stores them as context attributes
 * for servlets to fetch. Startup hands a Jdbi built from the database init parameters to
 * PKIDMContext and creates a PDFGenerator from unoURL, serverdir and clientdir. The generator
 * connects to the office only on its first PDF request. Shutdown removes only the generator
 * attribute.
 */
package org.obleria.pdf.service;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.obleria.pkidm.PKIDMContext;

public class PDFServletContextListener implements ServletContextListener {
	
	public static final String ATTRIBUTE_PDFGEN = "PDFGEN";
	public static final String ATTRIBUTE_PKIDM = "PKIDM";

	@Override
	public void contextInitialized(ServletContextEvent event) {
		ServletContext ctx = event.getServletContext();
		String url = ctx.getInitParameter("database.url");
		String user = ctx.getInitParameter("database.user");
		String password = ctx.getInitParameter("database.password");

		Jdbi jdbi = Jdbi.create(url, user, password);
		// SqlObjectPlugin lets interface-declared SQL objects be attached to this Jdbi.
		jdbi.installPlugin(new SqlObjectPlugin());
	    
	    // The handle must be set before PKIDMContext.getInstance is read on the next line.
	    PKIDMContext.setJDBI(jdbi);
	    
		ctx.setAttribute( ATTRIBUTE_PKIDM, PKIDMContext.getInstance());
		
		String unoURL = ctx.getInitParameter("unoURL");
		String serverdir = ctx.getInitParameter("serverdir");
		String clientdir = ctx.getInitParameter("clientdir");
	    // bootstrap uno pdf generator
	    PDFGenerator gen = new PDFGenerator( unoURL, serverdir, clientdir);
	    
	    // set bootstrapped PDF generator as attribute
	    ctx.setAttribute(ATTRIBUTE_PDFGEN, gen);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		ServletContext ctx = event.getServletContext();
	    PDFGenerator gen = (PDFGenerator)ctx.getAttribute( ATTRIBUTE_PDFGEN);
	    
	    if (gen != null) {
	    	ctx.removeAttribute( ATTRIBUTE_PDFGEN);
	    }
	}

	
}
