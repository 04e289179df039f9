package org.obleria.pkidm.cvc;

/**
 * A holder's signer key, by its id and the UID of the key domain it lives in.
 */
public class CVCSigner {

	private Long id;
	private byte[] keyDomain;

	public CVCSigner(Long id, byte[] keyDomain) {
		this.id = id;
		this.keyDomain = keyDomain;
	}

	public Long getId() {
		return id;
	}

	public byte[] getKeyDomain() {
		return keyDomain;
	}
}
