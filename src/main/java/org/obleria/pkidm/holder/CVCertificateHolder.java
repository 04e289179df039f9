package org.obleria.pkidm.holder;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;

import java.security.cert.CertificateException;
import java.util.LinkedList;

import org.jdbi.v3.core.Handle;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.PKIDMContext;

/**
 * Holder of a card verifiable certificate; its parent is the holder whose certificate issued it.
 */
public class CVCertificateHolder {

	protected HolderDTO dto;

	public CVCertificateHolder(HolderDTO dto) {
		this.dto = dto;
	}

	/**
	 * Null for a holder without parent.
	 */
	public CVCertificateHolder getParent() {
		if (dto.getParentId() == null) {
			return null;
		}
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return new CVCertificateHolder(handle.attach(HolderDAO.class).getHolder(dto.getParentId()));
		}
	}

	/**
	 * The holder's certificate first, then those of its issuers up to the holder without parent.
	 */
	public LinkedList<CardVerifiableCertificate> getCertificateChain() {
		LinkedList<CardVerifiableCertificate> chain = new LinkedList<>();
		for (CVCertificateHolder holder = this; holder != null; holder = holder.getParent()) {
			try {
				chain.add(new CardVerifiableCertificate(holder.dto.getCertificate()));
			} catch (CertificateException e) {
				throw new RuntimeException("Invalid certificate of holder " + holder.dto.getId(), e);
			}
		}
		return chain;
	}
}
