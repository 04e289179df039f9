/*
 * Carries out a PDF service request as one action. It reads the request's template name and field
 * map, fills a plain-text mail body from a template file under the configured directory, and asks
 * the generator for a PDF built from the same name and fields. It then mails both to the request's
 * email address. The template path is checked to stay inside the template directory before it is
 * read. Failures are logged and rethrown as ServiceRequestActionException carrying the request id.
 */
package org.obleria.pdf.service.action;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;

import org.obleria.pdf.service.EmailClient;
import org.obleria.pdf.service.PDFGenerator;
import org.obleria.pdf.service.servicerequest.PDFServiceRequest;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.action.ServiceRequestSingleAction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFAction extends ServiceRequestSingleAction {
  final Logger logger = LoggerFactory.getLogger(PDFAction.class);

  private PDFServiceRequest sr;
  private PDFGenerator gen;
  private String emailTemplatesDir;

  public PDFAction(PDFServiceRequest sr, PDFGenerator gen, String emailTemplatesDir, Long userId) {
    super(sr);
    this.sr = sr;
    this.gen = gen;
    this.emailTemplatesDir = emailTemplatesDir;
  }

  private void createPDF(String emailTemplatesDir) {
    String template = sr.getTemplate();
    Map<String, String> map = sr.getFields();
    try {
      File templateDir = new File(emailTemplatesDir + "/template");
      // The body text lives at <dir>/template/<name>.txt, so template "invoice" reads
      // ".../template/invoice.txt"; the PDF gets the same base name, "invoice.pdf".
      File emailTemplate = new File(emailTemplatesDir + "/template/" + template + ".txt");
      // A name such as "../x" resolves outside the template directory and is rejected before
      // anything is read.
      if (!isInsideDirectory(templateDir, emailTemplate))
        throw new IllegalArgumentException("Invalid template name " + template);
      String text = getTextFromEmailTemplate(emailTemplate, map);
      byte[] pdf = gen.getPDFFromTemplate(template, map);
      // Title "Report" with id 17 gives subject "Report #17".
      String subject = sr.getTitle() + " #" + sr.getId();
      EmailClient.sendMail(sr.getEmail(), subject, text, template + ".pdf", pdf);
    } catch (Exception e) {
      logger.error("createPDF() failed ", e);
      throw new ServiceRequestActionException("createPDF() failed (SR-ID: " + sr.getId() + "): " + e.getMessage(), e);
    }
  }

  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    // Canonical paths resolve ".." and symlinks, and Path.startsWith compares whole name elements,
    // so "/a/template2/x" is not inside "/a/template".
    return file.getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
  }

  private String getTextFromEmailTemplate(File file, Map<String, String> map) {
    String template = readFile(file);
    for (Map.Entry<String, String> entry : map.entrySet()) {
        // Placeholders are the field key in braces, e.g. "{sr.id}" becomes "17". Every occurrence
        // is replaced, and placeholders with no matching key stay in the text.
        String key = "{" + entry.getKey() + "}";
        String val = entry.getValue();
        if (template.contains(key))
          template = template.replace(key, val);
      }
    return template;
  }

  private String readFile(File file) {
    try {
      FileInputStream fis = new FileInputStream(file);
      byte[] bytes = null;
      try (DataInputStream dis = new DataInputStream(fis)) {
        // The buffer size comes from available(), and an empty file yields an empty string.
        int n = dis.available();
        bytes = new byte[n];
        if (n > 0)
          dis.read(bytes);
      } catch (IOException e) {
        logger.error("readFile() failed ", e);
        throw new ServiceRequestActionException("readFile() failed (SR-ID: " + sr.getId() + "): " + e.getMessage(), e);
      }
      // Bytes are decoded with the platform default charset.
      return new String(bytes);
    } catch (FileNotFoundException e) {
      logger.error("readFile() failed ", e);
      throw new ServiceRequestActionException("readFile() failed (SR-ID: " + sr.getId() + "): " + e.getMessage(), e);
    }
  }

  @Override
  protected void executeImpl() {
    createPDF(emailTemplatesDir);
  }

}
