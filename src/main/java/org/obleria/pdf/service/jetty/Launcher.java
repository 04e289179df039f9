package org.obleria.pdf.service.jetty;

import jakarta.servlet.DispatcherType;

import java.util.EnumSet;

import javax.security.auth.x500.X500Principal;

import org.eclipse.jetty.ee10.servlet.DefaultServlet;
import org.eclipse.jetty.ee10.servlet.FilterHolder;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.obleria.pdf.service.EmailClient;
import org.obleria.pdf.service.PDFServlet;
import org.obleria.pdf.service.PDFServletContextListener;
import org.obleria.pkiapi.EnforceTLSFilter;
import org.obleria.server.jetty.BaseServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launcher extends BaseServer {
  private final Logger logger = LoggerFactory.getLogger(Launcher.class);

  @Override
  protected void configureContext(ServletContextHandler context) {
    context.addEventListener(new PDFServletContextListener());

    // EmailClient holds these settings statically, so every PDFAction in the process shares them.
    EmailClient.setSMTPServer(locateConfigItem("smtpserver"));
    EmailClient.setSender(locateConfigItem("emailfrom"));
    EmailClient.setBCC(locateConfigItem("emailbcc"));

    // Copy from config to ServletContext
    String copyParams[] = {
      "unoURL",
      "serverdir",
      "clientdir",
      "database.url",
      "database.user",
      "database.password"
    };

    // Each item keeps its config name, so code reads it back with getInitParameter, e.g.
    // "clientdir".
    for (String s : copyParams) {
      context.setInitParameter(s, locateConfigItem(s));
    }

    context.addServlet(new ServletHolder(new PDFServlet()), "/pdfservice/*");

    ServletHolder h = new ServletHolder(new DefaultServlet());
    context.addServlet(h, "/");

    // API
    EnforceTLSFilter enforceTLSFilter = new EnforceTLSFilter();
    String allowedclients = locateConfigItem("server.allowedclients");
    if (allowedclients != null) {
      // Distinguished names are separated by semicolons; "CN=a;CN=b" registers two authorized
      // clients, and no client is added when the item is absent.
      String[] elements = allowedclients.split(";");
      for (String str : elements)
        enforceTLSFilter.addAuthorizedClient(new X500Principal(str));
    }
    // The filter runs only on REQUEST dispatch, not on forwards or includes.
    context.addFilter(new FilterHolder(enforceTLSFilter), "/api/*", EnumSet.of(DispatcherType.REQUEST));

    ResourceConfig config = new ResourceConfig();
    // Jersey scans this package, which holds ServiceRequestResource, so its endpoint is served at
    // /api/sr/{id}/action relative to the context.
    config.packages("org.obleria.pdf.service.api");
    context.addServlet(new ServletHolder(new ServletContainer(config)), "/api/*");
  }

  public static void main(String[] args) {
    Launcher launcher = new Launcher();
    launcher.configPrefix = "PDF_";
    launcher.start(args);
  }
}
