/*
 * Drives key domain creation and deletion on connected tokens, both by running the action directly
 * and through card sessions over a RemoteTerminal. Results are checked against the token's created
 * key domains, the request's lifecycle and state, and its lifecycletransition rows. The database
 * is set up before each test with the PDF_DATABASE_* variables; tokens are connected and requests
 * built, run and loaded through the statically imported example helpers, while sql, insert and
 * transitions use the Jdbi held by PKIDMContext, so they read and change the same rows the actions
 * do. Trust store loading, the check of a group signer's chain, refused sessions and sessions
 * sharing one action are covered as well.
 */
package org.obleria.pkicard;

import static org.junit.jupiter.api.Assertions.*;
import static org.obleria.pkicard.example.PKICardExample.*;
import static org.obleria.pkidm.action.ServiceRequestActionStates.*;

import de.cardcontact.opencard.eac.CardVerifiableCertificate;
import de.cardcontact.opencard.eac.TrustStore;
import de.cardcontact.opencard.service.smartcardhsm.KeyDomain;
import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;
import de.cardcontact.tlv.HexString;

import jakarta.servlet.ServletException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obleria.pkicard.kdm.CreateKeyDomainAction;
import org.obleria.pkicard.kdm.DeleteKeyDomainAction;
import org.obleria.pkidb.dao.HolderDAO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.json.JSONActionResult;

/** Trust store, key domains created and deleted on a token and through a card session. */
class KeyDomainActionTest {

    /**
     * Runs before each test; the tests below use fixed request and holder ids and expect no key
     * domains or transitions left by earlier tests.
     */
    @BeforeEach
    void resetDatabase() throws Exception {
        setUp(System.getenv("PDF_DATABASE_URL"), System.getenv("PDF_DATABASE_USER"), System.getenv("PDF_DATABASE_PASSWORD"));
    }

    static void sql(String sql, Object... args) {
        PKIDMContext.getJDBI().useHandle(h -> h.execute(sql, args));
    }

    static long insert(String sql, Object... args) {
        // For INSERT ... RETURNING statements: the returned id is read as the query result, and
        // one() fails unless exactly one row comes back.
        return PKIDMContext.getJDBI().withHandle(h -> h.select(sql, args).mapTo(Long.class).one());
    }

    /** "status info state" of the request's life cycle transitions, oldest first */
    static List<String> transitions(long id) {
        // concat_ws skips null parts, so a transition with no status_info shows as its state
        // alone, e.g. the error JSON of a failed request.
        return PKIDMContext.getJDBI().withHandle(h -> h.select("SELECT concat_ws(' ', status_info, state) "
                + "FROM lifecycletransition WHERE servicerequest_id = ? ORDER BY id", id).mapTo(String.class).list());
    }

    /** UIDs (hex) of the token's created key domains */
    static List<String> domains(SmartCardHSMCardService token) throws Exception {
        // Only key domains marked created are listed, so an unused slot never shows; UIDs are hex
        // strings like 0000000000000001.
        return token.getKeyDomains().stream().filter(KeyDomain::isCreated)
                .map(kd -> HexString.hexifyByteArray(kd.getKeyDomainUID())).toList();
    }

    static void assertFailed(String detail, JSONActionResult result) {
        assertEquals(FAILED, result.getState());
        assertEquals(detail, result.getDetail());
    }

    @Test
    void trustStoreHoldsTheCertificatesOfADirectoryAndKeepsTrustedOnes(@TempDir Path dir) throws Exception {
        // The trusted root from the example data is the expected result; the directory holds a
        // different certificate under the same holder reference, which must not replace it.
        byte[] root = Files.readAllBytes(DATA.toPath().resolve("trust/OBROOT00001.cvcert"));
        // The certificate of holder 1 in the database, written to the directory and expected back
        // unchanged under its holder reference.
        byte[] dica = PKIDMContext.getJDBI().withHandle(h -> h.attach(HolderDAO.class).getHolder(1L)).getCertificate();
        Files.write(dir.resolve("dica.cvcert"), dica);
        // same holder reference as the trusted root, other content
        Files.write(dir.resolve("root.cvcert"),
                new CardVerifiableCertificate("OBOTHER0001", "OBROOT00001", new byte[] { 4 }, new byte[] { 0 }).getEncoded());
        Files.write(dir.resolve("notes.txt"), new byte[] { 1 }); // not a *.cvcert file, not read
        TrustStoreLoader.loadTrustStore(dir.toFile());
        assertArrayEquals(dica, TrustStore.getInstance().getTrustedCertificate("OBDICA00001").getEncoded());
        assertArrayEquals(root, TrustStore.getInstance().getTrustedCertificate("OBROOT00001").getEncoded());
    }

    @Test
    void createAndDeleteKeyDomainOnTheToken() throws Exception {
        SmartCardHSMCardService token = connectToken("token-a", 7, 3, true);
        JSONActionResult created = run(kdm(1), CreateKeyDomainAction.ACTION);
        assertEquals(COMPLETED, created.getState());
        assertEquals("Key Domain created", created.getDetail());
        // The token then holds exactly the domain that request 1 names.
        assertEquals(List.of("0000000000000001"), domains(token));
        // The stored lifecycle is 11 after creation and 12 after deletion; each action also adds
        // one transition, its status info followed by the empty JSON state {}.
        assertEquals(11, load(1).getLifecycle());

        assertEquals(COMPLETED, run(kdm(1), DeleteKeyDomainAction.ACTION).getState());
        assertEquals(List.of(), domains(token));
        assertEquals(12, load(1).getLifecycle());
        assertEquals(List.of("Key Domain created {}", "Key Domain deleted {}"), transitions(1));
    }

    @Test
    void createKeyDomainThroughACardSession() throws Exception {
        SmartCardHSMCardService token = connectToken("token-b", 8, 3, true);
        ServiceRequestCardAction action = new CreateKeyDomainAction(kdm(4));
        RemoteTerminal terminal = new RemoteTerminal(token);
        runCardSession(action, terminal);
        assertEquals(COMPLETED, action.getState());
        assertEquals(List.of("0: Key Domain created"), terminal.getNotifications());
        assertEquals(List.of("0000000000000003"), domains(token));
    }

    @Test
    void createFailsForAnExistingUIDAndWithoutAFreeSlot() throws Exception {
        // Same token path and number as before but 1 in place of 3; request 1 takes the only
        // domain, as the third call shows.
        SmartCardHSMCardService token = connectToken("token-a", 7, 1, true);
        assertEquals(COMPLETED, run(kdm(1), CreateKeyDomainAction.ACTION).getState());
        // Running request 1 again fails on the UID it already created and leaves the token
        // unchanged.
        assertFailed("Key domain does already exist", run(kdm(1), CreateKeyDomainAction.ACTION));
        assertFailed("No free key domain on token", run(kdm(3), CreateKeyDomainAction.ACTION));
        assertEquals(List.of("0000000000000001"), domains(token));
        // The failed request keeps lifecycle 0 and gets one transition with no status info, its
        // state being the error as JSON, as ServiceRequestStateError lays it out.
        assertEquals(0, load(3).getLifecycle());
        assertEquals(List.of("{\"error\":\"No free key domain on token\"}"), transitions(3));
    }

    @Test
    void cardSessionWithAnotherTokenFails() throws Exception {
        SmartCardHSMCardService tokenB = connectToken("token-b", 8, 3, true);
        ServiceRequestCardAction action = new CreateKeyDomainAction(kdm(1)); // request for token-a
        RemoteTerminal terminal = new RemoteTerminal(tokenB);
        runCardSession(action, terminal);
        assertFailed("Wrong Token presented", action.getStatus());
        // The failure reaches the terminal as notification -1 and is stored as the request's state
        // text.
        assertEquals(List.of("-1: Wrong Token presented"), terminal.getNotifications());
        assertEquals("Wrong Token presented", load(1).getState());
        assertEquals(List.of(), domains(tokenB));
    }

    @Test
    void tokenOfflineNotConnectedOrNotAuthenticatedIsNotTouched() throws Exception {
        SmartCardHSMCardService token = connectToken("token-a", 7, 3, true);
        sql("UPDATE token SET online = 0 WHERE path = ?", "token-a");
        // With the token offline in the database the action stays PENDING and the token gets no
        // key domain.
        assertEquals(PENDING, run(kdm(1), CreateKeyDomainAction.ACTION).getState());
        assertEquals(List.of(), domains(token));

        sql("UPDATE token SET online = 1 WHERE path = ?", "token-a");
        // The same path connected again with false as last argument; the action now fails as not
        // authenticated.
        SmartCardHSMCardService locked = connectToken("token-a", 7, 3, false);
        assertFailed("Token token-a is not authenticated", run(kdm(1), CreateKeyDomainAction.ACTION));
        assertEquals(List.of(), domains(locked));

        // online in the database, but no token of that path connected
        sql("INSERT INTO token (path, last_seen_at, online) VALUES (?, ?, 1)", "token-c", "example");
        // Rewrites the token path in request 1's content text, so the request names token-c, which
        // is online but has no token connected.
        sql("UPDATE servicerequest SET content = replace(content, ?, ?) WHERE id = ?", "token-a", "token-c", 1L);
        assertFailed("Token token-c is not connected", run(kdm(1), CreateKeyDomainAction.ACTION));
        assertEquals(0, load(1).getLifecycle());
        // Unlike the failure for a missing free slot, this failure changes neither the lifecycle
        // nor the transitions.
        assertEquals(List.of(), transitions(1));
    }

    @Test
    void groupSignerChainMustLeadToATrustedCertificate() throws Exception {
        SmartCardHSMCardService token = connectToken("token-a", 7, 3, true);
        // the group signer's certificate without its issuers, a member under it, a request naming that member
        long signer = insert("INSERT INTO holder (name, certificate) SELECT ?, certificate FROM holder WHERE id = ? RETURNING id",
                "Copied group signer", 3L);
        // A member holder placed under the copied signer; the request created next names it by id.
        long member = insert("INSERT INTO holder (name, parent_id) VALUES (?, ?) RETURNING id", "Member", signer);
        long sr = insert("INSERT INTO servicerequest (title, originator_id, recipient_id, content) VALUES (?, ?, ?, ?) RETURNING id",
                "Key domain X on token-a", 1L, 2L, "{\"tokenPath\":\"token-a\",\"groupMemberHolderId\":" + member
                        + ",\"keyDomainUID\":\"0000000000000004\",\"keyDomainMembership\":\"0000000000000004\"}");
        // The chain check fails naming the certificate it could not trust, before any key domain
        // is created.
        assertFailed("No trusted certificate OBDEVG00001", run(kdm(sr), CreateKeyDomainAction.ACTION));
        assertEquals(List.of(), domains(token));
    }

    @Test
    void sessionWithoutActionIsRefused() {
        RemoteTerminal terminal = new RemoteTerminal(connectToken("token-a", 7, 3, true));
        ServletException e = assertThrows(ServletException.class,
                () -> new ServiceRequestCardSessionFactory().newCardSession(requestWithSession(null), terminal));
        // The session is refused before anything is sent to the terminal.
        assertEquals("No active action", e.getMessage());
        assertEquals(List.of(), terminal.getNotifications());
    }

    @Test
    void actionAlreadyRunIsNotRunAgain() throws Exception {
        SmartCardHSMCardService token = connectToken("token-a", 7, 3, true);
        ServiceRequestCardAction action = new CreateKeyDomainAction(kdm(1));
        RemoteTerminal terminal = new RemoteTerminal(token);
        runCardSession(action, terminal);
        // what a second card session submits, run inline so it has ended before the checks;
        // run again it would fail "Key domain does already exist"
        new ServiceRequestCardActionExecutor(terminal, action).run();
        // The action keeps the result of its first run, and the second run adds no notification
        // and no key domain.
        assertEquals(COMPLETED, action.getState());
        assertEquals("Key Domain created", action.getDetail());
        assertEquals(List.of("0: Key Domain created"), terminal.getNotifications());
        assertEquals(List.of("0000000000000001"), domains(token));
    }

    @Test
    void concurrentSessionsRunTheActionOnce() throws Exception {
        SmartCardHSMCardService token = connectToken("token-a", 7, 3, true);
        ServiceRequestCardAction action = new CreateKeyDomainAction(kdm(1));
        // a card is opened only once both sessions have got this far, or after two seconds
        CyclicBarrier bothOpening = new CyclicBarrier(2);
        RemoteTerminal terminal = new RemoteTerminal(token) {
            @Override
            public void cardOpened() {
                try {
                    // Timeouts and interruptions are swallowed, so a session that arrives alone
                    // still opens its card after two seconds.
                    bothOpening.await(2, TimeUnit.SECONDS);
                } catch (Exception e) {
                }
                super.cardOpened();
            }
        };
        // One executor runs on a second thread and one on this thread, both with the same action
        // and terminal; join makes both end before the checks.
        Thread other = new Thread(new ServiceRequestCardActionExecutor(terminal, action));
        other.start();
        new ServiceRequestCardActionExecutor(terminal, action).run();
        other.join();
        assertEquals(COMPLETED, action.getState());
        assertEquals(List.of("0: Key Domain created"), terminal.getNotifications());
        // A single notification and a single key domain show that the action ran only once.
        assertEquals(List.of("0000000000000001"), domains(token));
    }
}
