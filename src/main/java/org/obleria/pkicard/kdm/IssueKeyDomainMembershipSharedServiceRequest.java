/*
 * A database-backed IssueKeyDomainMembership request. It maps action names to the create and
 * delete actions and parses its JSON content once. It loads the group member holder lazily and
 * caches it. It reads the token's online state fresh from the database on each call.
 */
package org.obleria.pkicard.kdm;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.TokenDAO;
import org.obleria.pkidb.dto.HolderDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidb.dto.TokenDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestAction;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueKeyDomainMembershipSharedServiceRequest extends ServiceRequestBase implements IssueKeyDomainMembership
{
  /** Process name for key domain membership issuance */
  public static final String PROCESS = "IssueKeyDomainMembership";

  private final Logger logger = LoggerFactory.getLogger(IssueKeyDomainMembershipSharedServiceRequest.class);
  
  protected IssueKeyDomainMembershipContent content;
  private CVCertificateHolder groupMember;

  /**
   * Creates a new IssueKeyDomainMembershipSharedServiceRequest instance.
   */
  public IssueKeyDomainMembershipSharedServiceRequest(ServiceRequestDTO dto)
  {
    super(dto);
  }
  
  /**
   * Handle to get the respective ServiceRequestAction for a JSONAction.
   * Note : the action is responsible at its end to update the status of the service request
   */
  public ServiceRequestAction getActionFor(JSONAction action)
  {
    // Any action name other than the create or delete constant yields null.
    if (action.action.equals(CreateKeyDomainAction.ACTION))
    {
      return new CreateKeyDomainAction(this);
    }
    if (action.action.equals(DeleteKeyDomainAction.ACTION))
    {
      return new DeleteKeyDomainAction(this);
    }
    
    return null;
  }

  /**
   * Returns the content for the service request
   */
  @Override
  public IssueKeyDomainMembershipContent getContent()
  {
    // The content is parsed on first use and reused afterwards.
    if (content == null)
    {
      content = getContentView(IssueKeyDomainMembershipContent.class);
    }
    return content;
  }

  public String getTokenPath()
  {
    return getContent().getTokenPath();
  }


  @Override
  public CVCertificateHolder getGroupMember()
  {
    // The holder is loaded once by groupMemberHolderId and cached for later calls.
    if (groupMember == null)
    {
      try (Handle handle = PKIDMContext.getJDBI().open())
      {
        HolderDAO dao = handle.attach(HolderDAO.class);
        HolderDTO hdto = dao.getHolder(getContent().groupMemberHolderId);
        groupMember = new CVCertificateHolder(hdto);
      }
    }
    return groupMember;
  }

  @Override
  public String getBackendConnectedTo()
  {
    // This value is not cached. Each call opens a handle and reads the token again, so an action's
    // constructor and its execute() each see the current state. The result is null when the online
    // flag is 0 and the last-seen value otherwise.
    Jdbi jdbi = PKIDMContext.getJDBI();
    try (Handle handle = jdbi.open())
    {
      TokenDAO dao = handle.attach(TokenDAO.class);
      TokenDTO dto = dao.getToken(getTokenPath());
      if (dto.getOnline() == 0l)
      {
        return null;
      }
      return dto.getLastSeenAt();
    }
  }

  
}
