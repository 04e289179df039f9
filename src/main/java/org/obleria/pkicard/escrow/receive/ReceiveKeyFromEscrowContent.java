/*
 * Holds the JSON content of a receive-from-escrow request: escrow holder ID, token path, hex
 * exchange chain, key IDs and hex key blobs. Unknown properties are ignored when reading, and null
 * fields are omitted when writing.
 */
package org.obleria.pkicard.escrow.receive;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReceiveKeyFromEscrowContent implements ServiceRequestContentView {

	public Long keyEscrowHolderId;
	public String tokenPath;
	public String exchangeChainTLV;
	public List<Long> keysToImport;
	public List<String> keyblobs;

	public ReceiveKeyFromEscrowContent() {
	}

	public String getTokenPath() {
		return tokenPath;
	}

	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}

	public List<Long> getKeysToImport() {
		return keysToImport;
	}

	public void setKeysToImport(List<Long> keysToImport) {
		this.keysToImport = keysToImport;
	}
}
