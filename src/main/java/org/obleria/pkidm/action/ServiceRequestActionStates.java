/*
 * Action states; the example waits on a card session while PENDING or RUNNING.
 */
package org.obleria.pkidm.action;

public enum ServiceRequestActionStates {
	PENDING, RUNNING, COMPLETED, FAILED
}
