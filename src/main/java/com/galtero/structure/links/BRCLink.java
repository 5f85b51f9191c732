/*
 * Reply-card hot spot with type code 10. It inherits getDefaultAction from RegularLink, so its url
 * opens through WebAction, and it adds three form texts. The protected constructor and copyFields
 * let CallbackLink reuse the same fields under its own type code.
 */
package com.galtero.structure.links;

/**
 * Link with type code 10 (reply card): a form at its url, opened by WebAction, with the texts the
 * form shows.
 */
public class BRCLink extends RegularLink {
	private String topMessage;
	private String extraField1;
	private String extraField2;

	public BRCLink(int issueId, int pageId) {
		super(issueId, pageId, 10);
	}

	/**
	 * Lets subclasses keep their own type code while sharing these fields.
	 */
	protected BRCLink(int issueId, int pageId, int type) {
		super(issueId, pageId, type);
	}

	@Override
	public Link copy() {
		BRCLink ret = new BRCLink(-1, -1);
		copyFields(ret);
		return ret;
	}

	/**
	 * Copies the common fields and the three form texts; subclasses call it from their own copy so
	 * they do not repeat the field list.
	 */
	protected void copyFields(BRCLink ret) {
		copyBaseFields(ret);
		ret.topMessage = topMessage;
		ret.extraField1 = extraField1;
		ret.extraField2 = extraField2;
	}

	public void setTopMessage(String topMessage) {
		this.topMessage = topMessage;
	}

	public void setExtraField1(String extraField1) {
		this.extraField1 = extraField1;
	}

	public void setExtraField2(String extraField2) {
		this.extraField2 = extraField2;
	}
}
