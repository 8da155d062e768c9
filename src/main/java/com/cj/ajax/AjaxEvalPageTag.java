/*
 * Emits a script block that calls cjAjaxEngine with the src attribute as given, and clears src
 * after every end tag and on release.
 */
package com.cj.ajax;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** evaluates content of jsp page
 */
public class AjaxEvalPageTag extends TagSupport {
	private String src = null;
	/**
	 * Constructor for AjaxEvalPageTag
	 */
	public AjaxEvalPageTag() {
		super();
	}
	/**
	 * @param src
	 *            The src to set.
	 */
	public void setSrc(String src) {
		this.src = src;
	}
	/**
	 * @return src entity.
	 */
	public String getSrc() {
		return this.src;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	public int doEndTag() throws JspException {
		String sScript = "\n<script language=\"JavaScript\" type=\"text/javascript\">\n";
		// src is inserted as written without any quoting, and an unset src appears as the text
		// null.
		sScript = sScript + "cjAjaxEngine('" + this.src + "',null,null);";
		sScript = sScript + "\n</script>\n";
		try {
			this.pageContext.getOut().write(sScript);
		} catch (Exception e) {
			throw new JspException("AjaxEvalPage: could not write data");
		}
		this.dropData();
		return EVAL_PAGE;
	}
	public void release() {
		this.dropData();
	}
	private void dropData() {
		this.src = null;
	}
}
