// Stand-in for the card library's CHV card service: only the nested PasswordStatus pkicard uses.
package de.cardcontact.opencard.service.isocard;

public interface CHVCardServiceWithControl {

    enum PasswordStatus {
        VERIFIED,
        NOT_VERIFIED
    }
}
