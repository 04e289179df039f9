package org.obleria.pkidb.dto;

/**
 * Mutable holder for a certificate holder record. parentId names the holder whose certificate
 * issued this one; signerId and signerKeyDomain describe the holder's current signer key.
 */
public class HolderDTO {

	private Long id;
	private String name;
	private Long parentId;
	private byte[] certificate;
	private Long signerId;
	private byte[] signerKeyDomain;

	public HolderDTO() { }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public byte[] getCertificate() {
		return certificate;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public Long getSignerId() {
		return signerId;
	}

	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}

	public byte[] getSignerKeyDomain() {
		return signerKeyDomain;
	}

	public void setSignerKeyDomain(byte[] signerKeyDomain) {
		this.signerKeyDomain = signerKeyDomain;
	}

	@Override
	public String toString() {
		return "Holder [id=" + id + ", name=" + name + ", parentId=" + parentId + ", signerId=" + signerId + "]";
	}
}
