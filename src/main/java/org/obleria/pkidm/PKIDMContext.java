package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;

/**
 * Process-wide access to the PKI database. setJDBI must be called before the first getJDBI.
 */
public class PKIDMContext {

	private static Jdbi jdbi;
	private static PKIDMContext instance;

	public static void setJDBI(Jdbi jdbi) {
		PKIDMContext.jdbi = jdbi;
	}

	public static Jdbi getJDBI() {
		return jdbi;
	}

	public static synchronized PKIDMContext getInstance() {
		if (instance == null) {
			instance = new PKIDMContext();
		}
		return instance;
	}
}
