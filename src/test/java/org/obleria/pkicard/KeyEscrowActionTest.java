/*
 * Runs the key escrow round trip against a database and in-memory tokens: key domain U on token-a
 * is filled, its keys are enumerated into service request 5 and sent to escrow, and service
 * request 6 brings them into a key domain on token-b. Each test starts from setUpTokenA, which
 * sets up the context from environment variables, connects token-a and creates two key domains
 * holding three keys. The send and receive helpers rebuild their request from the stored row on
 * every call, so each action sees what the previous one saved. Tests check the keyescrow rows, the
 * request rows and the aliases left on each token, including after failed actions.
 */
package org.obleria.pkicard;

import static org.junit.jupiter.api.Assertions.*;
import static org.obleria.pkicard.KeyDomainActionTest.assertFailed;
import static org.obleria.pkicard.KeyDomainActionTest.transitions;
import static org.obleria.pkicard.example.PKICardExample.*;
import static org.obleria.pkidm.action.ServiceRequestActionStates.COMPLETED;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.opencard.terminal.remoteterminal.RemoteTerminal;
import de.cardcontact.tlv.HexString;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.obleria.pkicard.escrow.SmartCardHSMCertificateChainTLV;
import org.obleria.pkicard.escrow.XKEKKeyDomain;
import org.obleria.pkicard.escrow.receive.GenerateExchangeKeyAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowAction;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowContent;
import org.obleria.pkicard.escrow.receive.ReceiveKeyFromEscrowSharedServiceRequest;
import org.obleria.pkicard.escrow.send.EnumerateKeysAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowAction;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowContent;
import org.obleria.pkicard.escrow.send.SendKeyToEscrowSharedServiceRequest;
import org.obleria.pkicard.kdm.CreateKeyDomainAction;
import org.obleria.pkidb.dto.KeyEscrowDTO;
import org.obleria.pkidb.dto.ServiceRequestDTO;
import org.obleria.pkidm.PKIDMContext;
import org.obleria.pkidm.action.ServiceRequestSaveAction;
import org.obleria.pkidm.json.JSONActionResult;

/** The keys of key domain U sent from token-a to escrow (request 5) and received on token-b (request 6). */
class KeyEscrowActionTest {

    /**
     * Shared Jackson mapper that reads the JSON content of request rows into content classes or
     * trees for assertions.
     */
    static final ObjectMapper om = new ObjectMapper();

    SmartCardHSMCardService tokenA;

    /** token-a with key domains U and V, keys signing-key and encryption-key in U, other-key in V */
    @BeforeEach
    void setUpTokenA() throws Exception {
        setUp(System.getenv("PDF_DATABASE_URL"), System.getenv("PDF_DATABASE_USER"), System.getenv("PDF_DATABASE_PASSWORD"));
        tokenA = connectToken("token-a", 7, 3, true);
        assertEquals(COMPLETED, run(kdm(1), CreateKeyDomainAction.ACTION).getState());
        assertEquals(COMPLETED, run(kdm(3), CreateKeyDomainAction.ACTION).getState());
        keyInU("signing-key");
        keyInU("encryption-key");
        // other-key goes into the domain of uid(3) rather than uid(1), so enumerating U is
        // expected to leave it out.
        new XKEKKeyDomain(PKIDMContext.getHSMService().getProvider("token-a"), uid(3)).generateEphemeralKey("other-key");
    }

    /**
     * The order of calls fixes the alias order that tests compare, because the token keeps keys in
     * insertion order.
     */
    void keyInU(String label) {
        new XKEKKeyDomain(PKIDMContext.getHSMService().getProvider("token-a"), uid(1)).generateEphemeralKey(label);
    }

    /**
     * The request is built from a fresh load of row 5 each time, so a second call sees the
     * lifecycle and content the first call saved.
     */
    static JSONActionResult send(String action) throws Exception {
        return run(new SendKeyToEscrowSharedServiceRequest(load(5)), action);
    }

    static JSONActionResult receive(String action) throws Exception {
        return run(new ReceiveKeyFromEscrowSharedServiceRequest(load(6)), action);
    }

    /**
     * The order matters: save, then enumerate to fill the aliases, then send; a send without
     * enumeration fails its precondition (see sendToEscrowNeedsEnumerationAndTheRequestsToken).
     * The action name is the assertion message, so a failure names the step.
     */
    static void sendUToEscrow() throws Exception {
        for (String action : List.of(ServiceRequestSaveAction.ACTION, EnumerateKeysAction.ACTION, SendKeyToEscrowAction.ACTION)) {
            assertEquals(COMPLETED, send(action).getState(), action);
        }
    }

    static List<KeyEscrowDTO> escrowed() {
        // Ordering by id gives insertion order, so escrowedNames can be compared with the order in
        // which keys were sent.
        return PKIDMContext.getJDBI().withHandle(h -> h.select("SELECT * FROM keyescrow ORDER BY id").mapToBean(KeyEscrowDTO.class).list());
    }

    static List<String> escrowedNames() {
        return escrowed().stream().map(KeyEscrowDTO::getName).toList();
    }

    static List<String> aliases() throws Exception {
        // The aliases field of request 5's content holds the keys that enumeration chose for
        // sending.
        return om.readValue(load(5).getContent(), SendKeyToEscrowContent.class).aliases;
    }

    @Test
    void sendKeysOfUToEscrow() throws Exception {
        sendUToEscrow();
        assertEquals(List.of("signing-key", "encryption-key"), aliases());
        assertEquals(11, load(5).getLifecycle());
        assertEquals(List.of("signing-key", "encryption-key"), escrowedNames());
        for (KeyEscrowDTO row : escrowed()) {
            assertEquals(1L, row.getSignerId());
            // Each escrow row carries the same key id as the key on token-a, so the receiving side
            // can match blobs to keys.
            assertArrayEquals(tokenA.getKey(row.getName()).getKeyId(), row.getKeyId());
            assertTrue(row.getWrappedKey().length > 0);
            // export chain: DICA, token-a's device, the export key issued by that device
            SmartCardHSMCertificateChainTLV chain = new SmartCardHSMCertificateChainTLV(row.getExportChain());
            // The device certificate's holder reference equals the export certificate's CAR, so
            // the export key was issued by token-a's device.
            assertEquals("OBDEVA00001", chain.getDeviceCertificate().getCertificateHolderReference());
            assertEquals("OBDEVA00001", chain.getCertificate().getCertificationAuthorityReference());
        }
        // Only the original three keys remain: the temporary export key was removed after sending.
        assertEquals(List.of("signing-key", "encryption-key", "other-key"), tokenA.getAliases()); // escrow.export deleted
    }

    @Test
    void receiveKeysFromEscrowIntoUOnTokenB() throws Exception {
        sendUToEscrow();
        SmartCardHSMCardService tokenB = connectToken("token-b", 8, 3, true);
        assertEquals(COMPLETED, run(kdm(2), CreateKeyDomainAction.ACTION).getState());

        assertEquals(COMPLETED, receive(GenerateExchangeKeyAction.ACTION).getState());
        ServiceRequestDTO row = load(6);
        assertEquals(3, row.getLifecycle());
        assertEquals(7L, row.getAssignedToRole());
        // The exchange chain is stored as hex in the request content. Once decoded, its
        // certificate must equal the escrow.exchange certificate just generated on token-b.
        String chain = om.readValue(row.getContent(), ReceiveKeyFromEscrowContent.class).exchangeChainTLV;
        assertArrayEquals(tokenB.getCertificate("escrow.exchange").getEncoded(),
                new SmartCardHSMCertificateChainTLV(HexString.parseHexString(chain)).getCertificate().getEncoded());

        // the escrow officer hands the blobs in
        ReceiveKeyFromEscrowSharedServiceRequest sr = new ReceiveKeyFromEscrowSharedServiceRequest(load(6));
        // The content of request 6 is replaced by one carrying the escrowed blobs and saved first,
        // because receive loads the stored row.
        sr.updateContent(withEscrowedKeys(load(6), 6));
        assertEquals(COMPLETED, run(sr, ServiceRequestSaveAction.ACTION).getState());
        assertEquals(COMPLETED, receive(ReceiveKeyFromEscrowAction.ACTION).getState());
        assertEquals(11, load(6).getLifecycle());
        // Only the received keys remain. The exchange key used to unwrap them is gone.
        assertEquals(List.of("signing-key", "encryption-key"), tokenB.getAliases()); // exchange key deleted
        for (String alias : tokenB.getAliases()) {
            assertArrayEquals(tokenA.getKey(alias).getKeyId(), tokenB.getKey(alias).getKeyId());
            // Received keys keep token-a's key ids but belong to the key domain of uid(2) on
            // token-b.
            assertArrayEquals(uid(2), tokenB.getKey(alias).getKeyDomain().getKeyDomainUID());
        }
    }

    @Test
    void escrowingAgainStoresEachKeyOnce() throws Exception {
        sendUToEscrow();
        // Sending the same aliases a second time adds no rows, so each key is escrowed once.
        assertEquals(COMPLETED, send(SendKeyToEscrowAction.ACTION).getState()); // same aliases again
        assertEquals(List.of("signing-key", "encryption-key"), escrowedNames());
        keyInU("third-key");
        // Enumerating again after a new key appears in U lists only the key that is not yet
        // escrowed.
        assertEquals(COMPLETED, send(EnumerateKeysAction.ACTION).getState());
        assertEquals(List.of("third-key"), aliases());
        assertEquals(COMPLETED, send(SendKeyToEscrowAction.ACTION).getState());
        assertEquals(List.of("signing-key", "encryption-key", "third-key"), escrowedNames());
    }

    @Test
    void sendToEscrowNeedsEnumerationAndTheRequestsToken() throws Exception {
        // A send without enumeration fails its precondition. The request moves to "Escrow failed",
        // and the error is recorded as JSON in its transitions.
        assertFailed("Precondition for service request not fulfilled", send(SendKeyToEscrowAction.ACTION));
        assertEquals("Escrow failed", load(5).getState());
        assertTrue(transitions(5).contains("Escrow failed {\"error\":\"Precondition for service request not fulfilled\"}"),
                transitions(5).toString());

        // enumerated on token-a, then token-b presented in a card session
        assertEquals(COMPLETED, send(EnumerateKeysAction.ACTION).getState());
        SmartCardHSMCardService tokenB = connectToken("token-b", 8, 3, true);
        // The request was enumerated on token-a but runs in a card session with token-b. It must
        // refuse and leave the escrow table and both tokens unchanged.
        ServiceRequestCardAction action = new SendKeyToEscrowAction(new SendKeyToEscrowSharedServiceRequest(load(5)));
        runCardSession(action, new RemoteTerminal(tokenB));
        assertFailed("Wrong Token presented", action.getStatus());
        assertEquals(List.of(), escrowed());
        assertEquals(List.of(), tokenB.getAliases());
        assertEquals(List.of("signing-key", "encryption-key", "other-key"), tokenA.getAliases());
    }

    @Test
    void failedSendLeavesNoExportKeyOnTheToken() throws Exception {
        // the user picks an alias that is not on the token
        SendKeyToEscrowSharedServiceRequest sr = new SendKeyToEscrowSharedServiceRequest(load(5));
        SendKeyToEscrowContent content = sr.getContent();
        // gone-key is not on token-a, so the send fails partway. The assertion below checks that
        // no export key is left behind.
        content.aliases = List.of("signing-key", "gone-key");
        sr.updateContent(content);
        assertEquals(COMPLETED, run(sr, ServiceRequestSaveAction.ACTION).getState());
        assertFailed("Send key to escrow failed", send(SendKeyToEscrowAction.ACTION));
        assertEquals(List.of("signing-key", "encryption-key", "other-key"), tokenA.getAliases());
    }

    @Test
    void saveStoresContentAndAMalformedExchangeChainFails() throws Exception {
        SmartCardHSMCardService tokenB = connectToken("token-b", 8, 3, true);
        ReceiveKeyFromEscrowContent content = new ReceiveKeyFromEscrowContent();
        content.keyEscrowHolderId = 6L;
        content.tokenPath = "token-b";
        // "0102" is not a valid certificate chain. Save still stores it as given, and only the
        // receive action rejects it, leaving token-b without keys.
        content.exchangeChainTLV = "0102";
        ReceiveKeyFromEscrowSharedServiceRequest sr = new ReceiveKeyFromEscrowSharedServiceRequest(load(6));
        sr.updateContent(content);
        assertEquals(COMPLETED, run(sr, ServiceRequestSaveAction.ACTION).getState());
        assertEquals("0102", om.readTree(load(6).getContent()).path("exchangeChainTLV").asText());

        assertFailed("Invalid exchange certificate chain", receive(ReceiveKeyFromEscrowAction.ACTION));
        assertEquals("Receive key from escrow failed", load(6).getState());
        assertEquals(List.of(), tokenB.getAliases());
    }

    @Test
    void caOfficerIsAUserAssignedTheTrustCentersCARole() {
        ReceiveKeyFromEscrowSharedServiceRequest sr = new ReceiveKeyFromEscrowSharedServiceRequest(load(6));
        // With the stored role assignments, user 1 counts as CA officer and user 2 does not.
        sr.setUserId(1L);
        assertTrue(sr.isCAOfficer());
        sr.setUserId(2L);
        assertFalse(sr.isCAOfficer());
    }
}
