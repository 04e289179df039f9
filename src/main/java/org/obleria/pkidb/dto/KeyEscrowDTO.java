package org.obleria.pkidb.dto;

/**
 * Mutable holder for a key escrow record: a key, by its key id, wrapped for the escrow signer,
 * with the certificate chain of the export key that wrapped it.
 */
public class KeyEscrowDTO {

	private Long id;
	private Long signerId;
	private byte[] keyId;
	private String name;
	private byte[] exportChain;
	private byte[] wrappedKey;

	public KeyEscrowDTO() { }

	public KeyEscrowDTO(Long id, Long signerId, byte[] keyId, String name, byte[] exportChain, byte[] wrappedKey) {
		this.id = id;
		this.signerId = signerId;
		this.keyId = keyId;
		this.name = name;
		this.exportChain = exportChain;
		this.wrappedKey = wrappedKey;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSignerId() {
		return signerId;
	}

	public void setSignerId(Long signerId) {
		this.signerId = signerId;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public void setKeyId(byte[] keyId) {
		this.keyId = keyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getExportChain() {
		return exportChain;
	}

	public void setExportChain(byte[] exportChain) {
		this.exportChain = exportChain;
	}

	public byte[] getWrappedKey() {
		return wrappedKey;
	}

	public void setWrappedKey(byte[] wrappedKey) {
		this.wrappedKey = wrappedKey;
	}

	@Override
	public String toString() {
		return "KeyEscrow [id=" + id + ", signerId=" + signerId + ", name=" + name + "]";
	}
}
