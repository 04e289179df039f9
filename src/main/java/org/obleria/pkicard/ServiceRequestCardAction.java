/*
 * Base for a service-request action that needs a smart card. It holds a state, which starts at
 * PENDING, and an optional detail text, and reports both as a JSONActionResult.
 * ServiceRequestCardActionExecutor moves the state to RUNNING and then calls execute(SmartCard) on
 * its own thread to do the card work. The no-argument execute only reports the current status, so
 * it can be polled while that thread runs.
 */
package org.obleria.pkicard;

import opencard.core.OpenCardException;
import opencard.core.service.SmartCard;

import org.obleria.pkidm.action.ServiceRequestActionBase;
import org.obleria.pkidm.action.ServiceRequestActionStates;
import org.obleria.pkidm.json.JSONActionResult;
import org.obleria.pkidm.servicerequest.ServiceRequest;

public abstract class ServiceRequestCardAction extends ServiceRequestActionBase {

    /**
     * Session attribute key under which ServiceRequestCardSessionFactory looks up the action to
     * run when a card terminal connects.
     */
    public final static String ATTRIBUTE_NAME = "ServiceRequestCardAction";

    protected ServiceRequestActionStates state = ServiceRequestActionStates.PENDING;
    protected String detail;


    public ServiceRequestCardAction(String key, ServiceRequest serviceRequest) {
        super(key, serviceRequest);
    }


    public JSONActionResult execute()  {
        return getStatus();
    }


    public abstract void execute(SmartCard card) throws OpenCardException;


    public void updateState(ServiceRequestActionStates state, String detail) {
        this.state = state;
        this.detail = detail;
    }


    /**
     * Leaves detail as it is, so a detail set earlier still shows in the status.
     */
    public void updateState(ServiceRequestActionStates state) {
        this.state = state;
    }


    public ServiceRequestActionStates getState() {
        return state;
    }


    public void setDetail(String detail) {
        this.detail = detail;
    }


    public String getDetail() {
        return detail;
    }


    public JSONActionResult getStatus() {
        return new JSONActionResult(state, detail);
    }
}
