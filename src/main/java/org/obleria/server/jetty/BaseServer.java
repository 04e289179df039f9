package org.obleria.server.jetty;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty server whose settings come from environment variables: the setting "server.port" of a
 * server with configPrefix "PDF_" is read from PDF_SERVER_PORT.
 */
public abstract class BaseServer {
	private final Logger logger = LoggerFactory.getLogger(BaseServer.class);

	protected String configPrefix = "";

	protected abstract void configureContext(ServletContextHandler context);

	/**
	 * Returns null when the setting is not set.
	 */
	public String locateConfigItem(String name) {
		return System.getenv((configPrefix + name).toUpperCase().replace('.', '_'));
	}

	/**
	 * Serves the context at "/" over HTTP on server.port and, when server.keystore is set, over
	 * HTTPS on server.httpsport, asking for a client certificate that server.truststore trusts.
	 * Runs until the server is stopped.
	 */
	public void start(String[] args) {
		Server server = new Server();
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.setBaseResourceAsString(locateConfigItem("server.webroot"));
		configureContext(context);
		server.setHandler(context);

		ServerConnector http = new ServerConnector(server);
		http.setPort(Integer.parseInt(locateConfigItem("server.port")));
		server.addConnector(http);

		String keystore = locateConfigItem("server.keystore");
		if (keystore != null) {
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(keystore);
			ssl.setKeyStorePassword(locateConfigItem("server.keystorepassword"));
			ssl.setTrustStorePath(locateConfigItem("server.truststore"));
			ssl.setTrustStorePassword(locateConfigItem("server.truststorepassword"));
			ssl.setWantClientAuth(true);
			HttpConfiguration config = new HttpConfiguration();
			config.addCustomizer(new SecureRequestCustomizer());
			ServerConnector https = new ServerConnector(server, ssl, new HttpConnectionFactory(config));
			https.setPort(Integer.parseInt(locateConfigItem("server.httpsport")));
			server.addConnector(https);
		}

		try {
			server.start();
			logger.info("Server started");
			server.join();
		} catch (Exception e) {
			throw new RuntimeException("Server failed", e);
		}
	}
}
