/*
 * Call-back hot spot: a BRCLink under type code 11. copy goes through copyFields, so the form
 * texts come along.
 */
package com.galtero.structure.links;

/**
 * Link with type code 11 (call-back request), with the same fields as BRCLink.
 */
public class CallbackLink extends BRCLink {

	public CallbackLink(int issueId, int pageId) {
		super(issueId, pageId, 11);
	}

	@Override
	public Link copy() {
		CallbackLink ret = new CallbackLink(-1, -1);
		copyFields(ret);
		return ret;
	}
}
