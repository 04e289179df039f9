/*
 * Inserts rows straight into the database named by the PDF_DATABASE_* environment variables and
 * reads back each generated id through RETURNING.
 */
package org.obleria.pdf.service;

import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;

/** Rows in the test database; each call inserts a new row and answers its id. */
final class Fixtures {
	/**
	 * Built once for the class; each insert runs in its own handle, opened and closed by
	 * withHandle.
	 */
	static final Jdbi JDBI = Jdbi.create(System.getenv("PDF_DATABASE_URL"), System.getenv("PDF_DATABASE_USER"),
			System.getenv("PDF_DATABASE_PASSWORD")).installPlugin(new SqlObjectPlugin());

	static long subject(String name, String email, String content) {
		return JDBI.withHandle(h -> h.createQuery("INSERT INTO subject (name, email, content) VALUES (?, ?, ?) RETURNING id")
				.bind(0, name).bind(1, email).bind(2, content).mapTo(Long.class).one());
	}

	static long serviceRequest(String title, long originator, String content) {
		return JDBI.withHandle(h -> h.createQuery("INSERT INTO servicerequest (title, originator_id, content) VALUES (?, ?, ?) RETURNING id")
				.bind(0, title).bind(1, originator).bind(2, content).mapTo(Long.class).one());
	}
}
