package org.obleria.pkicard.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;
import de.cardcontact.tlv.HexString;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.Jdbi;
import org.jdbi.v3.sqlobject.SqlObjectPlugin;
import org.obleria.pkicard.ServiceRequestCardAction;
import org.obleria.pkicard.ServiceRequestCardSessionFactory;
import org.obleria.pkicard.TrustStoreLoader;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkicard.escrow.receive.GenerateExchangeKeyAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowContent;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.send.EnumerateKeysAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowSharedServiceRequest;
import org.obleria.pkicard.kdm.CreateKeyDomainAction;
import org.obleria.pkicard.kdm.DeleteKeyDomainAction;
import org.obleria.pkicard.kdm.IssueKeyDomainMembershipSharedServiceRequest;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidb.dao.ServiceRequestDAO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.holder.CVCertificateHolder;
import org.obleria.pkidm.json.JSONAction;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequestBase;

/**
 * Plays the part of pkicard's host, the PKI server's service-request API and a card reader's
 * remote-terminal endpoint: connects stand-in tokens (stubs/) to the HSMService, loads the trust
 * store and runs service request actions by id. The rows and certificates come from
 * src/example/data; the database is reset to them.
 *
 * Usage: PKICardExample jdbc-url user password
 */
public class PKICardExample {

	public static final File DATA = new File("src/example/data");

	/** The key officer, subject 1 of the example data. */
	public static final Long OFFICER = 1L;

	static final ObjectMapper om = new ObjectMapper();

	public static void main(String[] args) throws Exception {
		setUp(args[0], args[1], args[2]);
		SmartCardHSMCardService tokenA = connectToken("token-a", 7, 3, true);
		SmartCardHSMCardService tokenB = connectToken("token-b", 8, 3, true);

		// Key domain management: U on both tokens, V on token A
		run(kdm(1), CreateKeyDomainAction.ACTION);
		run(kdm(2), CreateKeyDomainAction.ACTION);
		run(kdm(3), CreateKeyDomainAction.ACTION);

		// Card session: W on token B through a remote terminal, then deleted again
		ServiceRequestCardAction action = new CreateKeyDomainAction(kdm(4));
		RemoteTerminal terminal = new RemoteTerminal(tokenB);
		runCardSession(action, terminal);
		System.out.println("Card session: " + action.getState() + ", terminal told " + terminal.getNotifications());
		run(kdm(4), DeleteKeyDomainAction.ACTION);

		// Keys on token A: two in U, one in V
		XKEKKeyDomain u = new XKEKKeyDomain(PKIDMContext.getHSMService().getProvider("token-a"), uid(1));
		u.generateEphemeralKey("signing-key");
		u.generateEphemeralKey("encryption-key");
		new XKEKKeyDomain(PKIDMContext.getHSMService().getProvider("token-a"), uid(3)).generateEphemeralKey("other-key");

		// Send the keys of U on token A to escrow
		run(new SendKeyToEscrowSharedServiceRequest(load(5)), ServiceRequestSaveAction.ACTION);
		run(new SendKeyToEscrowSharedServiceRequest(load(5)), EnumerateKeysAction.ACTION);
		run(new SendKeyToEscrowSharedServiceRequest(load(5)), SendKeyToEscrowAction.ACTION);

		// Receive them on token B; the escrow officer hands the escrowed blobs in between
		run(new ReceiveKeyFromEscrowSharedServiceRequest(load(6)), GenerateExchangeKeyAction.ACTION);
		ReceiveKeyFromEscrowSharedServiceRequest receive = new ReceiveKeyFromEscrowSharedServiceRequest(load(6));
		receive.setUserId(OFFICER);
		System.out.println("User " + OFFICER + " is CA officer: " + receive.isCAOfficer());
		receive.updateContent(withEscrowedKeys(load(6), 6));
		run(receive, ServiceRequestSaveAction.ACTION);
		run(new ReceiveKeyFromEscrowSharedServiceRequest(load(6)), ReceiveKeyFromEscrowAction.ACTION);
		System.out.println("Keys on token-a: " + tokenA.getAliases());
		System.out.println("Keys on token-b: " + tokenB.getAliases());
		System.exit(0);
	}

	/**
	 * Resets the database to the example rows, sets the Jdbi of the PKI context and loads the
	 * trust store from src/example/data/trust.
	 */
	public static void setUp(String url, String user, String password) throws Exception {
		Jdbi jdbi = Jdbi.create(url, user, password);
		jdbi.installPlugin(new SqlObjectPlugin());
		PKIDMContext.setJDBI(jdbi);
		String sql = Files.readString(new File(DATA, "example.sql").toPath());
		jdbi.useHandle(handle -> handle.createScript(sql).execute());
		TrustStoreLoader.loadTrustStore(new File(DATA, "trust"));
	}

	/**
	 * A stand-in token whose device certificate chain is that of a device holder, connected to the
	 * HSMService under its path.
	 */
	public static SmartCardHSMCardService connectToken(String path, long deviceHolderId, int slots, boolean pinVerified) {
		CardVerifiableCertificate[] chain;
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			chain = new CVCertificateHolder(handle.attach(HolderDAO.class).getHolder(deviceHolderId))
					.getCertificateChain().toArray(new CardVerifiableCertificate[0]);
		}
		SmartCardHSMCardService token = new SmartCardHSMCardService(path, slots, chain, pinVerified);
		PKIDMContext.getHSMService().connectToken(token);
		return token;
	}

	public static ServiceRequestDTO load(long id) {
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			return handle.attach(ServiceRequestDAO.class).getServiceRequest(id);
		}
	}

	public static IssueKeyDomainMembershipSharedServiceRequest kdm(long id) {
		return new IssueKeyDomainMembershipSharedServiceRequest(load(id));
	}

	/** The key domain UID of a key domain membership request. */
	public static byte[] uid(long id) {
		return HexString.parseHexString(kdm(id).getContent().keyDomainUID);
	}

	/**
	 * Runs an action as the service-request API does for a POST of {"action":..,"user":OFFICER}
	 * and prints its result and the row's new state.
	 */
	public static JSONActionResult run(ServiceRequestBase sr, String action) throws Exception {
		JSONAction json = new JSONAction();
		json.action = action;
		json.user = OFFICER;
		sr.setUserId(json.user);
		JSONActionResult result = sr.getActionFor(json).execute();
		ServiceRequestDTO row = load(sr.getId());
		System.out.println("SR " + sr.getId() + " " + action + ": " + om.writeValueAsString(result)
				+ " -> life cycle " + row.getLifecycle() + ", " + row.getState());
		return result;
	}

	/**
	 * Opens a card session as the remote-terminal endpoint does for a session that holds the
	 * action, and waits until the action has run and the session has ended.
	 */
	public static void runCardSession(ServiceRequestCardAction action, RemoteTerminal terminal) throws Exception {
		new ServiceRequestCardSessionFactory().newCardSession(requestWithSession(action), terminal);
		while (action.getState() == ServiceRequestActionStates.PENDING || action.getState() == ServiceRequestActionStates.RUNNING) {
			Thread.sleep(20);
		}
		terminal.awaitCardsClosed();
	}

	/** An HTTP request of a session whose only attribute is the action, which may be null. */
	public static HttpServletRequest requestWithSession(ServiceRequestCardAction action) {
		HttpSession session = proxy(HttpSession.class, (p, m, a) ->
				m.getName().equals("getAttribute") && ServiceRequestCardAction.ATTRIBUTE_NAME.equals(a[0]) ? action : null);
		return proxy(HttpServletRequest.class, (p, m, a) -> m.getName().equals("getSession") ? session : null);
	}

	static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(PKICardExample.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	/**
	 * The content of a receiving request with the key blobs escrowed for its escrow holder's
	 * signer, in hex, as the escrow officer hands them in.
	 */
	public static ReceiveKeyFromEscrowContent withEscrowedKeys(ServiceRequestDTO dto, long keyEscrowHolderId) throws Exception {
		ReceiveKeyFromEscrowContent content = om.readValue(dto.getContent(), ReceiveKeyFromEscrowContent.class);
		try (Handle handle = PKIDMContext.getJDBI().open()) {
			List<byte[]> blobs = handle.createQuery("SELECT wrapped_key FROM keyescrow k JOIN holder h ON h.signer_id = k.signer_id WHERE h.id = :holder")
					.bind("holder", keyEscrowHolderId).mapTo(byte[].class).list();
			content.keyblobs = blobs.stream().map(HexString::hexifyByteArray).collect(Collectors.toList());
		}
		return content;
	}
}
