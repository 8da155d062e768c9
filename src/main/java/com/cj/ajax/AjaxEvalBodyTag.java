/*
 * Captures the tag's trimmed body, writes it as a JSP file with a unique name into the directory
 * of the current page, and emits a script block that calls cjAjaxEngine with that file name.
 * doAfterBody stores the body in sBody, and doEndTag later writes it out. doEndTag also appends a
 * scriptlet that deletes the file when the generated page runs. dropData clears sBody after each
 * end tag and on release, so a reused instance starts empty.
 */
package com.cj.ajax;

import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class AjaxEvalBodyTag extends BodyTagSupport {
PageContext pageContext;
private String sBody=null;
/**
 * Shared by all instances and used only for the random digits of generated file names.
 */
private static Random rand = new SecureRandom();
private String separator=System.getProperty("file.separator");
private static Object uniqueIdLock = new Object();
private static int HOW_LONG=7;
/**
 * Constructor for AjaxEvalBodyTag
 */
public AjaxEvalBodyTag() {
	super();
}
/**
 * @param pageContext The pageContext to set.
 */
public void setPageContext(PageContext pageContext) {
	this.pageContext=pageContext;
}
/**
 * Reads the body once and trims it, then clears the buffer so the raw text is not also sent to the
 * page; SKIP_BODY stops any further body evaluation, and a missing body is stored as empty.
 */
public int doAfterBody() throws JspException {
	BodyContent b=this.getBodyContent();
	if (b==null) {
		sBody="";
	} else {
		sBody=b.getString();
		if (sBody==null) sBody="";
		else sBody=sBody.trim();
		b.clearBody();
	}
	return SKIP_BODY;
}
public int doEndTag() throws JspException {
	if (sBody==null) sBody="";
	// An empty body writes no file and emits no script, but the stored state is still cleared
	// below.
	if (sBody.length()>0) {
		String sFile=this.getFile();
		String sDir=this.getDir();
		String sFilePath=sDir+this.separator+sFile;
		// The appended scriptlet builds File(directory, name) and deletes it, swallowing any
		// error, so the generated page removes its own file when it runs.
		sBody=sBody+"<% try { java.io.File ajaxEvalBodyFile = new java.io.File(\"";
		sBody=sBody+this.prepareDir(sDir);
		sBody=sBody+"\",\"";
		sBody=sBody+sFile;
		sBody=sBody+"\"); ajaxEvalBodyFile.delete();}catch(Exception e) {} %>";
		try (FileOutputStream outFile=new FileOutputStream(sFilePath)) {
			outFile.write(sBody.getBytes());
		} catch (Exception e) {
			e.printStackTrace(System.out);
			throw new JspException("AjaxEvalBody: could not create temp file "+e.getMessage());
		}
		String sScript="\n<script language=\"JavaScript\" type=\"text/javascript\">\n";
		sScript=sScript+"cjAjaxEngine('"+sFile+"',null,null);";
		sScript=sScript+"\n</script>\n";
		try {
			this.pageContext.getOut().write(sScript);
		} catch (Exception e) {
			throw new JspException("AjaxEvalBody: could not write data");
		}
	}
	this.dropData();
	return EVAL_PAGE;
}
public void release() {
	this.dropData();
}
private void dropData() {
	sBody=null;
}
/** returns servlet file name
 * 
 * @return
 */
private String getFile() {
	return (this.getUniqueId()+".jsp");
}
/**
 * Turns every backslash into a forward slash, so the directory can sit inside the Java string
 * literal of the generated scriptlet without escapes; for example C:\app\web becomes C:/app/web.
 */
private String prepareDir(String sDir) {
	StringBuffer sbDir = new StringBuffer("");
	int i=0;
	char c;
	for (i = 0; i < sDir.length(); i++) {
		c=sDir.charAt(i);
		if (c=='\\') sbDir.append("/");
		else sbDir.append(c);
	}
	return sbDir.toString();
}
/** generate unique id-file name
 * @return
 */
private String getUniqueId() {
	String sFile="";
	synchronized(uniqueIdLock) {
		sFile=String.valueOf(System.currentTimeMillis());
		for (int i=1;i<=this.HOW_LONG;i++) {
			sFile=sFile+(int)(1 + HOW_LONG * rand.nextDouble());
		}
	}
	return sFile;
}
private String getDir() {
	String relativePath=((HttpServletRequest) this.pageContext.getRequest()).getServletPath();
	String sPath=this.pageContext.getServletContext().getRealPath(relativePath);
	return getDirectory(sPath);
}
/** returns the directory part of an absolute path, without the trailing separator,
 * i.e. d:/pgms/baan.html:d:/pgms,
 * /usr/tmp/ifix.c:/usr/tmp
 * @param sPath absolute path
 *
 */
private String getDirectory(String sPath) {
	if (sPath==null) return null;
	String sDirectory="";
	int i=sPath.lastIndexOf("\\");
	if (i<0) i=sPath.lastIndexOf("/");
	if (i<0) return sPath;
	sDirectory=sPath.substring(0,i+1);
	if (!(sDirectory.endsWith("/") || sDirectory.endsWith("\\"))) return sDirectory;
	else return sDirectory.substring(0,sDirectory.length()-1);
}
}
