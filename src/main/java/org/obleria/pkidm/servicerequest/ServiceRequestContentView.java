package org.obleria.pkidm.servicerequest;

/**
 * A typed view of a service request's JSON content.
 */
public interface ServiceRequestContentView {
}
