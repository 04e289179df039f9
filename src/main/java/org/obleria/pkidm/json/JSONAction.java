package org.obleria.pkidm.json;

/**
 * Body of an action request, e.g. {"action":"action.save","user":7}.
 */
public class JSONAction {
	public String action;
	public Long user;
}
