// Stand-in for the OpenCard Framework's base exception: only the members pkicard calls.
package opencard.core;

public class OpenCardException extends Exception {

    public OpenCardException(String message) {
        super(message);
    }
}
