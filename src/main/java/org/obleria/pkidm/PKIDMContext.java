/*
 * Holds static, process-wide state shared by every caller: the Jdbi that opens database handles,
 * one HSMService and one SubjectFactoryRegistry.
 */
package org.obleria.pkidm;

import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidm.subject.SubjectFactoryRegistry;
import org.obleria.pkihsmsrv.HSMService;

/**
 * Process-wide access to the PKI database. setJDBI must be called before the first getJDBI.
 */
public class PKIDMContext {

	/**
	 * Null until setJDBI; neither synchronized nor volatile, so set it before other threads read
	 * it.
	 */
	private static Jdbi jdbi;
	private static PKIDMContext instance;
	/**
	 * Created once when the class loads.
	 */
	private static final HSMService hsmService = new HSMService();
	private static final SubjectFactoryRegistry subjectFactoryRegistry = new SubjectFactoryRegistry();

	public static void setJDBI(Jdbi jdbi) {
		PKIDMContext.jdbi = jdbi;
	}

	public static Jdbi getJDBI() {
		return jdbi;
	}

	/**
	 * Lazily creates the single instance under the class lock.
	 */
	public static synchronized PKIDMContext getInstance() {
		if (instance == null) {
			instance = new PKIDMContext();
		}
		return instance;
	}

	public static HSMService getHSMService() {
		return hsmService;
	}

	public static SubjectFactoryRegistry getSubjectFactoryRegistry() {
		return subjectFactoryRegistry;
	}
}
