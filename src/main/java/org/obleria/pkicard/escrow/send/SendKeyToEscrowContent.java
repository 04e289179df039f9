/*
 * Request content that Jackson maps to and from JSON: the escrow holder id, the token path and the
 * aliases chosen for export. Unknown JSON properties are ignored when reading, and null fields are
 * left out when writing.
 */
package org.obleria.pkicard.escrow.send;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SendKeyToEscrowContent implements ServiceRequestContentView {
    /**
     * Has no accessor; getKeyEscrowHolder reads it directly to load the escrow holder.
     */
    public Long keyEscrowHolderId;
    public Long keyDomainAndToken;
    public List<String> aliases;
    public String tokenPath;

    public Long getKeyDomainAndToken() {
        return keyDomainAndToken;
    }

    public void setKeyDomainAndToken(Long keyDomainAndToken) {
        this.keyDomainAndToken = keyDomainAndToken;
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
