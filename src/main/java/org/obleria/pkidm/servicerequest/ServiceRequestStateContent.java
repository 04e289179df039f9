package org.obleria.pkidm.servicerequest;

/**
 * State recorded as JSON with a life cycle transition.
 */
public interface ServiceRequestStateContent {
}
