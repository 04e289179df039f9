/*
 * Tags a Runnable as a card authenticator; it adds no methods.
 */
package org.obleria.pkicard;

public interface CardAuthenticator extends Runnable {
    
}
