/*
 * Hot spot with type code 3 that opens its url through RegularLink's WebAction; copy copies the
 * common fields.
 */
package com.galtero.structure.links;

/**
 * Link with type code 3. Its url is "mailto:address", which WebAction hands to the system.
 */
public class EmailLink extends RegularLink {

	public EmailLink(int issueId, int pageId) {
		super(issueId, pageId, 3);
	}

	@Override
	public Link copy() {
		EmailLink ret = new EmailLink(-1, -1);
		copyBaseFields(ret);
		return ret;
	}
}
