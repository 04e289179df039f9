/*
 * Turns an IssueKeyDomainMembership request into a new key domain on a SmartCard-HSM token.
 * execute() stops at the request status while the token is offline. Otherwise execute(provider)
 * runs createKeyDomain and, on success, updates the request's status info and life cycle.
 * postProcessForHSMServiceToken then registers the new UID against the token id with the HSM
 * service.
 */
package org.obleria.pkicard.kdm;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.obleria.pkicard.ServiceRequestSmartCardHSMAction;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionException;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkihsmsrv.HSMService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateKeyDomainAction extends ServiceRequestSmartCardHSMAction
{
  public static final String ACTION = "action.kess.kdm.createkd";
  private final Logger logger = LoggerFactory.getLogger(CreateKeyDomainAction.class);
  
  
  public CreateKeyDomainAction(IssueKeyDomainMembership serviceRequest)
  {
    super(ACTION, serviceRequest);
    // With a backend connection, its last-seen value becomes the context with an '@' prefix; with
    // none, the inherited context is left unchanged.
    String lastSeenAt = serviceRequest.getBackendConnectedTo();
    if (lastSeenAt != null) {
      context = "@" + lastSeenAt;
    }
  }
  
  /**
   * Creates a key domain.
   */
  protected void createKeyDomain(SmartCardHSMProvider provider) throws Exception
  {
    IssueKeyDomainMembership sr = (IssueKeyDomainMembership)serviceRequest;
    IssueKeyDomainMembershipContent content = sr.getContent();
    SmartCardHSMCardService service = provider.getSmartCardHSMCardService();
 
    String id = service.getId();
    // Nothing on the card is touched unless the presented token's id equals the request's
    // tokenPath.
    if (!id.equals(sr.getContent().tokenPath)) {
       throw new ServiceRequestActionException("Wrong Token presented");     
    }
    
    // find a free slot to create key domain
    byte[] uid = HexString.parseHexString(content.keyDomainUID);
    List<KeyDomain> kdList = service.getKeyDomains();
    KeyDomain keyDomain = null;
    // One pass both rejects an existing UID and remembers a free slot. Each uncreated domain
    // overwrites keyDomain, so the last free one in list order wins: for [created A, free, free]
    // and new UID B, the third slot is used.
    for (KeyDomain kd : kdList)
    {
      if (Arrays.compare(uid, kd.getKeyDomainUID()) == 0)
      {
        throw new ServiceRequestActionException("Key domain does already exist");
      }
      if (!kd.isCreated())
      {
        keyDomain = kd;
      }
    }
    if (keyDomain == null)
    {
      throw new ServiceRequestActionException("No free key domain on token");
    }
    
    // Fetch group signing certificate
    LinkedList<CardVerifiableCertificate> chain = sr.getGroupMember().getParent().getCertificateChain();
    // An empty chain makes get(0) throw, and execute(provider) wraps that failure.
    CardVerifiableCertificate gsCert = chain.get(0);
    
    // build certificateChain for provider (card) as an array
    CardVerifiableCertificate[] chainArray = chain.toArray(new CardVerifiableCertificate[0]);
    // The card verifies the whole chain before the key domain is created from its first
    // certificate.
    service.verifyCertificateChain(chainArray);
 
    byte[] kdm = HexString.parseHexString(content.keyDomainMembership);
    service.createXKEKKeyDomain(keyDomain, gsCert, kdm);
  }
  
  @Override
  public JSONActionResult execute()
  {
    IssueKeyDomainMembership sr = (IssueKeyDomainMembership)serviceRequest;
    String lastSeenAt = sr.getBackendConnectedTo();
    // A null value means the token is recorded as offline, so only the current status is returned.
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
    IssueKeyDomainMembership sr = (IssueKeyDomainMembership)serviceRequest;
    byte[] uid = HexString.parseHexString(sr.getContent().keyDomainUID);
    String id = null;
    try
    {
      id = provider.getSmartCardHSMCardService().getId();
    } catch (Exception e) {}
    hsmService.addKeyDomainMapping(uid,  id);
  }

  @Override
  public void execute(SmartCardHSMProvider provider)
  {
    try
    {
      createKeyDomain(provider);
      setDetail("Key Domain created");
      serviceRequest.setStatusInfo(getDetail());
      serviceRequest.setLifeCycle(11);
    }          
    catch (Exception e)
    {
      // Every failure, including the token and slot checks, is rethrown with its message and
      // cause, so status and life cycle change only after a successful creation.
      throw new ServiceRequestActionException(e.getMessage(), e);
    }
  }
}
