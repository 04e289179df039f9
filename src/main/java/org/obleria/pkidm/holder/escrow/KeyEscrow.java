package org.obleria.pkidm.holder.escrow;

import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidm.cvc.CVCSigner;
import org.obleria.pkidm.holder.CVCertificateHolder;

/**
 * A key escrow holder. Its certificate is issued by a device whose certificate is issued by a DICA,
 * so getCertificateChain answers certificate, device certificate, DICA.
 */
public class KeyEscrow extends CVCertificateHolder {

	public KeyEscrow(HolderDTO dto) {
		super(dto);
	}

	public String getName() {
		return dto.getName();
	}

	public CVCSigner getSigner() {
		return new CVCSigner(dto.getSignerId(), dto.getSignerKeyDomain());
	}
}
