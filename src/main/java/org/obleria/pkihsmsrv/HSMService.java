package org.obleria.pkihsmsrv;

import de.cardcontact.opencard.service.smartcardhsm.SmartCardHSMCardService;
import de.cardcontact.smartcardhsmprovider.SmartCardHSMProvider;
import de.cardcontact.tlv.HexString;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The tokens connected to this server, each served through its own provider, and which tokens
 * hold which key domain.
 */
public class HSMService {

	private final Map<String, SmartCardHSMProvider> providers = new HashMap<>();

	/**
	 * Token ids by hex key domain UID.
	 */
	private final Map<String, Set<String>> keyDomainTokens = new HashMap<>();

	public synchronized void connectToken(SmartCardHSMCardService service) {
		SmartCardHSMProvider provider = new SmartCardHSMProvider(service.getId(), false);
		provider.setSmartCardHSMCardService(service);
		providers.put(service.getId(), provider);
	}

	/**
	 * Null when no token of that path is connected.
	 */
	public synchronized SmartCardHSMProvider getProvider(String tokenPath) {
		return providers.get(tokenPath);
	}

	public synchronized void addKeyDomainMapping(byte[] uid, String tokenId) {
		keyDomainTokens.computeIfAbsent(HexString.hexifyByteArray(uid), k -> new HashSet<>()).add(tokenId);
	}

	public synchronized void removeKeyDomainMapping(byte[] uid, String tokenId) {
		Set<String> tokens = keyDomainTokens.get(HexString.hexifyByteArray(uid));
		if (tokens != null) {
			tokens.remove(tokenId);
		}
	}
}
