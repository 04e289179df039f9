// Stand-in for the OpenCard Framework's card service exception: only the members pkicard calls.
package opencard.core.service;

import opencard.core.OpenCardException;

public class CardServiceException extends OpenCardException {

    public CardServiceException(String message) {
        super(message);
    }
}
