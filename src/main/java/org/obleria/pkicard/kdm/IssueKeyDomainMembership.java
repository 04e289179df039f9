/*
 * Request view that the key domain actions use: its parsed content, the group member holder, and
 * the token's backend.
 */
package org.obleria.pkicard.kdm;

import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.servicerequest.ServiceRequest;

public interface IssueKeyDomainMembership extends ServiceRequest
{
  /**
   * Returns the content for the service request
   */
  IssueKeyDomainMembershipContent getContent();
  
  CVCertificateHolder getGroupMember();

  String getBackendConnectedTo();
}
