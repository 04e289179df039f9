/*
 * Fills the user fields of an OpenOffice Writer template and turns the result into PDF bytes by
 * driving a separate office process over a UNO bridge. getPDFFromTemplate loads the template
 * hidden as a new document and sets each field master's Content from the map. It then has the
 * office store the PDF under serverdir, reads that file back through clientdir and deletes it. The
 * office connection is built lazily in getComponentLoader and cached in fields that all later
 * calls share. For the read-back to find the file, serverdir and clientdir must reach the same
 * output directory, one as seen by the office process and the other by this JVM.
 */
package org.obleria.pdf.service;

import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.bridge.XBridge;
import com.sun.star.bridge.XBridgeFactory;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.connection.XConnection;
import com.sun.star.connection.XConnector;
import com.sun.star.container.NoSuchElementException;
import com.sun.star.container.XEnumerationAccess;
import com.sun.star.container.XNameAccess;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XStorable;
import com.sun.star.io.IOException;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.text.XTextFieldsSupplier;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XRefreshable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFGenerator {
	/**
	 * Prefix of user field master names: a key City is looked up as this prefix followed by City.
	 */
	private static final String FIELD_ID = "com.sun.star.text.fieldmaster.User.";

	final Logger logger = LoggerFactory.getLogger(PDFGenerator.class);

	private String unoURL;

	/**
	 * Base directory as given to the office process in file URLs; templates are read from its
	 * template subdirectory and PDFs written to its output subdirectory.
	 */
	private String serverdir;

	/**
	 * Base directory this JVM uses to read the exported PDF from its output subdirectory.
	 */
	private String clientdir;

	private HashMap<String, String> templates;

	/**
	 * Cached office loader, set only once a full connection has succeeded, and guarded by the
	 * synchronized getComponentLoader.
	 */
	XComponentLoader _officeComponentLoader = null;

	/**
	 * Local UNO context, created once and kept even if the connection then fails, so a retry
	 * reuses it.
	 */
	XComponentContext _ctx;

	public PDFGenerator(String unoURL, String serverdir, String clientdir) {
		this.unoURL = unoURL;
		this.serverdir = serverdir;
		this.clientdir = clientdir;
	}

	/**
	 * Strips the uno: scheme and splits on semicolons, so
	 * uno:socket,host=localhost,port=2002;urp;StarOffice.ServiceManager yields three parts: the
	 * connection, the protocol and the remote object name.
	 */
	protected String[] parseUnoURL(String unoUrl) {
		if (!unoUrl.startsWith("uno:")) {
			logger.error("Not a UNO URL " + unoUrl);
			throw new IllegalArgumentException("Not a UNO URL " + unoUrl);
		}
		String url = unoUrl.substring("uno:".length());
		return url.split(";");
	}

	/**
	 * Connects to the office process on first use and caches the loader. Later calls reuse it
	 * without reconnecting; concurrent first calls connect once.
	 */
	protected synchronized XComponentLoader getComponentLoader() throws Exception {
		XComponentLoader officeComponentLoader = _officeComponentLoader;
		if (_ctx == null) {
			_ctx = Bootstrap.createInitialComponentContext(null);
		}
		if (officeComponentLoader == null) {
			Object x = _ctx.getServiceManager()
					.createInstanceWithContext("com.sun.star.connection.Connector",
							_ctx);
			XConnector xConnector = UnoRuntime.queryInterface(
					XConnector.class, x);

			String[] urlParts = parseUnoURL(unoURL);
			if (null == urlParts) {
				throw new com.sun.star.uno.Exception(
						"Couldn't parse UNO URL " + unoURL);
			}
			
			// Part 0 describes the transport, such as a socket host and port, and opens the raw
			// connection.
			XConnection connection = xConnector.connect(urlParts[0]);

			x = _ctx.getServiceManager().createInstanceWithContext(
					"com.sun.star.bridge.BridgeFactory", _ctx);
			XBridgeFactory xBridgeFactory = UnoRuntime
					.queryInterface(XBridgeFactory.class, x);

			// An empty name creates an anonymous bridge that speaks the protocol from part 1 over
			// the open connection.
			XBridge bridge = xBridgeFactory.createBridge("", urlParts[1], connection, null);

			// Part 2 names the remote object; the code that follows uses it as the office's
			// service manager.
			x = bridge.getInstance(urlParts[2]);
			if (null == x) {
				throw new com.sun.star.uno.Exception(
						"Server didn't provide an instance for" + urlParts[2],
						null);
			}

			XMultiComponentFactory xOfficeMultiComponentFactory = 
					UnoRuntime.queryInterface(XMultiComponentFactory.class, x);

			XPropertySet xPropertySet = UnoRuntime
					.queryInterface(XPropertySet.class,
							xOfficeMultiComponentFactory);
			// The remote manager's DefaultContext property supplies the office-side context needed
			// to create the Desktop.
			Object oDefaultContext = xPropertySet
					.getPropertyValue("DefaultContext");
			XComponentContext xOfficeComponentContext = UnoRuntime
					.queryInterface(XComponentContext.class, oDefaultContext);

			Object oDesktop = xOfficeMultiComponentFactory
					.createInstanceWithContext("com.sun.star.frame.Desktop",
							xOfficeComponentContext);
			officeComponentLoader = UnoRuntime
					.queryInterface(XComponentLoader.class, oDesktop);

			if (officeComponentLoader == null) {
				throw new com.sun.star.uno.Exception(
						"Couldn't instantiate com.sun.star.frame.Desktop", null);
			}
			// Caching happens only after every step succeeds, so a failed connect is retried on
			// the next call.
			_officeComponentLoader = officeComponentLoader;
		}
		return officeComponentLoader;
	}

	/**
	 * Start a new OpenOffice Writer document from a template by using the
	 * (UNO)-XComponentLoader of the office server. The document will be hidden.
	 * 
	 * @param fileUrl
	 *            URL of the template to start with, must start with file:/
	 */
	protected XComponent getNewDocComponentFromTemplate(String fileUrl) throws Exception {
		// Only file URLs are accepted, and other schemes fail before any connection attempt.
		if ( !fileUrl.startsWith("file:/") ) {
			logger.error( "Not a file URL " + fileUrl);
			throw new IllegalArgumentException("Not a file URL " + fileUrl);
		}
		XComponentLoader xComponentLoader = getComponentLoader();
		PropertyValue[] loadProps = new PropertyValue[2];
		loadProps[0] = new PropertyValue();
		// AsTemplate opens an untitled copy, so field changes land in the new document rather than
		// the template file.
		loadProps[0].Name = "AsTemplate";
		loadProps[0].Value = new Boolean(true);

		loadProps[1] = new PropertyValue();
		// Hidden keeps the office from showing a window for the document.
		loadProps[1].Name = "Hidden";
		loadProps[1].Value = new Boolean(true);

		// 0 search flags, load into a new frame
		return xComponentLoader.loadComponentFromURL(fileUrl, "_blank", 0, loadProps);
	}

	/**
	 * storeToURL writes a copy through the writer_pdf_Export filter while the document stays open,
	 * replacing any existing file at fileUrl.
	 */
	protected void exportAsPDF(XComponent doc, String fileUrl) throws IOException {
		XStorable xStorable = UnoRuntime.queryInterface(XStorable.class, doc);

		PropertyValue[] propertyValues = new PropertyValue[2];
		propertyValues[0] = new PropertyValue();
		propertyValues[0].Name = "Overwrite";
		propertyValues[0].Value = new Boolean(true);
		propertyValues[1] = new PropertyValue();
		propertyValues[1].Name = "FilterName";
		propertyValues[1].Value = "writer_pdf_Export";
		xStorable.storeToURL(fileUrl, propertyValues);
		logger.info("Saved " + fileUrl);
	}

	/**
	 * Each map key is resolved to its user field master, whose Content every field bound to that
	 * master displays. Keys with no master are logged and skipped, so a map of unknown names still
	 * exports, with the fields unchanged.
	 */
	protected void setFields(XComponent template, Map<String, String> map) throws NoSuchElementException,
		WrappedTargetException, com.sun.star.lang.IllegalArgumentException, UnknownPropertyException,
		PropertyVetoException {		
		XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime
				.queryInterface(XTextFieldsSupplier.class, template);
		XNameAccess xNamedFieldMasters = xTextFieldsSupplier.getTextFieldMasters();
		XEnumerationAccess xEnumeratedFields = xTextFieldsSupplier.getTextFields();
		
		// set the fields mapped by name based on provided map,
		// unknown fields are logged and skipped
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue();
			
			try {
				Object fieldMaster = xNamedFieldMasters.getByName(FIELD_ID + key);
				XPropertySet xPropertySet = UnoRuntime.queryInterface(XPropertySet.class, fieldMaster);
				xPropertySet.setPropertyValue("Content", val);
			} catch (NoSuchElementException e) {
				logger.error( "Field " + key + " not found");
			}
		}

		// force evaluation of new content to the field masters
		// the fields are simply mapped to the named master and will be displayed when viewing document.
		XRefreshable xRefreshable = UnoRuntime.queryInterface(XRefreshable.class, xEnumeratedFields);
		// Refreshing makes the fields re-read their masters' new Content before export.
		xRefreshable.refresh();
	}
	
	/**
	 * Returns full master names with the FIELD_ID prefix still attached, not the bare keys that
	 * setFields expects.
	 */
	protected List<String> getFieldKeys(XComponent template) {
		XTextFieldsSupplier xTextFieldsSupplier = UnoRuntime
				.queryInterface(XTextFieldsSupplier.class, template);
		
		  XNameAccess xNamedFieldMasters =
		  xTextFieldsSupplier.getTextFieldMasters();
		  
		  String[] names = xNamedFieldMasters.getElementNames();
		  LinkedList<String> userFieldKeys = new LinkedList<String>();
		  for( String name : names) {
		  	if (name.startsWith(FIELD_ID)) {
		  		userFieldKeys.add(name);
		  	}
		  }

		  return userFieldKeys;
	}
	
	/**
	 * Standalone run against the bundled TextTemplateWithUserFields.odt resource. It fills five
	 * fixed fields, writes the PDF to the resource URL with .pdf appended, and disposes the
	 * document even on failure.
	 */
	protected void process() throws Exception {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        URL url = classLoader.getResource("TextTemplateWithUserFields.odt");
        logger.info("File url " + url);
        logger.info( url.toExternalForm());
        logger.info( url.getFile());

        HashMap<String, String> map = new HashMap<String,String>();
        
		map.put("Company","Example Ltd");
		map.put("Contact","Max Mustermann");
		map.put("ZIP","12345");
		map.put("City","Sampletown");
		map.put("State","Germany");

		String fileUrl = "file:///" + url.getFile();
		XComponent doc = getNewDocComponentFromTemplate( fileUrl);

		try {
			getFieldKeys(doc);
			
			setFields(doc, map);
			
			exportAsPDF( doc, fileUrl + ".pdf");
		} finally {
			doc.dispose();
		}
	}
	
	/**
	 * get the PDF generated from the named template with value fields
	 * 
	 * @param template
	 * @param map
	 * @return
	 * @throws Exception
	 */
	public byte[] getPDFFromTemplate( String template, Map<String, String> map) throws Exception {
		String templateURL = "file://" + serverdir + "/template/" + template + ".odt";
		XComponent doc = getNewDocComponentFromTemplate( templateURL);

		// Every call writes, reads and deletes an output file of its own.
		String tmpFileName = UUID.randomUUID().toString();
		
		// The random UUID name keeps concurrent calls from writing or deleting each other's output
		// file.
		String tempURL = "file://" + serverdir + "/output/" + tmpFileName + ".pdf";
		// The document is disposed even when filling or exporting fails.
		try {
			setFields(doc, map);
			exportAsPDF( doc, tempURL);		
		} finally {
			doc.dispose();
		}

		// The same file name is read back through clientdir, this JVM's view of the office's
		// output directory.
		tempURL = clientdir + "/output/" + tmpFileName + ".pdf";
		File tempFile = new File( tempURL);
		FileInputStream fis = new FileInputStream( tempFile);
		
		byte[] pdf = null;
		
		try (DataInputStream dis = new DataInputStream( fis)) {
			// available() supplies the size for the buffer; an empty file yields a zero-length
			// array.
			int n = dis.available();
			pdf = new byte[n];
			if (n > 0) {
				dis.read(pdf);
			}
		}
		
		// clean up used temporary file 
		tempFile.delete();
		
		// The caller owns the returned bytes; the temporary file is removed only if the read
		// succeeded.
		return pdf;
	}
	
	
}
