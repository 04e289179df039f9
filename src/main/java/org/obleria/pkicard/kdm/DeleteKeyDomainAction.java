/*
 * Removes from a SmartCard-HSM token the key domain whose UID the request names. execute() runs
 * the card step only for an online token. On success it sets a deleted status and life cycle.
 * postProcessForHSMServiceToken then drops the UID-to-token mapping that the create action adds.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.List;

import opencard.core.OpenCardException;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkihsmsrv.HSMService;

public class DeleteKeyDomainAction extends ServiceRequestSmartCardHSMAction
{
  public static final String ACTION = "action.kess.kdm.deletekd";
  private IssueKeyDomainMembership sr;
  
  public DeleteKeyDomainAction(IssueKeyDomainMembership serviceRequest)
  {
    super(ACTION, serviceRequest);
    sr = serviceRequest;
    String lastSeenAt = serviceRequest.getBackendConnectedTo();
    if (lastSeenAt != null) {
      context = "@" + lastSeenAt;
    }
  }
  
  
  private void deleteKeyDomain(SmartCardHSMProvider provider) throws OpenCardException
  {
    SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
    List<KeyDomain> kds = service.getKeyDomains();
    for (KeyDomain kd : kds)
    {
      // Domains without a UID are skipped before hexifying, because they cannot match.
      if (kd.getKeyDomainUID() == null) {
        continue;
      }
       String uid = HexString.hexifyByteArray(kd.getKeyDomainUID());
       // The comparison is on strings, so it matches only if keyDomainUID uses the same hex form
       // and letter case that hexifyByteArray produces.
       if (uid.equals(sr.getContent().keyDomainUID))
       {
         // The first match ends the search. A false result from the card becomes an error, and if
         // no UID matches, the method returns without deleting anything.
         if (!service.deleteKeyDomain(kd))
         {
           throw new ServiceRequestActionException("Failed to delete key domain. Is it empty ?");
         }
         return;
       }
    }
  }
  
  @Override
  public JSONActionResult execute()
  {
    String lastSeenAt = sr.getBackendConnectedTo();
    // An offline token yields only the current status, and the card is not opened.
    if (lastSeenAt == null)
    {
      return getStatus();
    }
    return execute(sr.getContent().getTokenPath());
  }
  
  @Override
  protected void postProcessForHSMServiceToken(SmartCardHSMProvider provider)
  {
    HSMService hsmService = PKIDMContext.getHSMService();
    byte[] uid = HexString.parseHexString(sr.getContent().keyDomainUID);
    String id = null;
    try
    {
      id = provider.getSmartCardHSMCardService().getId();
    } catch (Exception e) {}
    hsmService.removeKeyDomainMapping(uid,  id);
  }
  

  @Override
  public void execute(SmartCardHSMProvider provider)
  {
    try
    {
      deleteKeyDomain(provider);
      setDetail("Key Domain deleted");
      serviceRequest.setStatusInfo(getDetail());
      serviceRequest.setLifeCycle(12);
    }          
    catch (Exception e)
    {
      // Failures are rethrown with their message and cause, so status and life cycle are left
      // unchanged.
      throw new ServiceRequestActionException(e.getMessage(), e);
    }
  }
 

}
