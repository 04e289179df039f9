/*
 * JSON-mapped content of a send-to-escrow request. It holds the escrow holder id, the token path
 * that selects the card, and the alias list that EnumerateKeysAction fills and
 * SendKeyToEscrowAction reads. Unknown JSON properties are ignored, and null fields are left out
 * when the content is written.
 */
package org.obleria.pkicard.escrow;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SendKeyToEscrowContent implements ServiceRequestContentView{

	public Long keyEscrowHolderId;
	public Long keyDomainAndToken;
	public List<String> aliases;
	public String tokenPath;

	
	public Long getKeyDomainAndToken() {
		return keyDomainAndToken;
	}
	
	public void setKeyDomainAndToken(Long keyDomainId) {
		this.keyDomainAndToken = keyDomainId;
	}
	public List<String> getAliases() {
		return aliases;
	}
	
	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	public String getTokenPath() {
		return tokenPath;
	}
	
	public void setTokenPath(String tokenPath) {
		this.tokenPath = tokenPath;
	}
}
