/*
 * JSON content of a key domain membership request. Unknown properties are ignored, and null fields
 * are left out when the content is written.
 */
package org.obleria.pkicard.kdm;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import org.obleria.pkidm.servicerequest.ServiceRequestContentView;

/**
 * Stores JSON-encoded content for IssueKeyDomainMembership service request.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IssueKeyDomainMembershipContent implements ServiceRequestContentView
{
  public String tokenPath;
  
  public Long  groupSignerHolderId;

  public Long  groupMemberHolderId;

  /**
   * keyDomainUID and keyDomainMembership are hex strings, and both actions parse them with
   * HexString.
   */
  public String keyDomainUID;

  public String keyDomainMembership;
  
  public String getTokenPath()
  {
    return tokenPath;
  }
  
}
