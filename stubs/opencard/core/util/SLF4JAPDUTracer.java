// Stand-in for the OpenCard Framework's SLF4J APDU tracer: pkicard only constructs it.
package opencard.core.util;

/**
 * The stand-in card exchanges no APDUs, so there is nothing to trace.
 */
public class SLF4JAPDUTracer {
}
