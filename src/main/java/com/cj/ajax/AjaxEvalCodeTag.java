/*
 * Writes the code attribute as a JSP file under the current page's directory and emits a script
 * block that calls cjAjaxEngine with that file's path. With cacheDir set, the file name comes from
 * a SHA digest of the code. That file is created only when it is missing or unreadable, so
 * identical code reuses one file. Without cacheDir, every call writes a new uniquely named file
 * that deletes itself when it runs. Both paths turn &lt; and &gt; back into angle brackets first,
 * and dropData clears the attributes after each end tag.
 */
package com.cj.ajax;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class AjaxEvalCodeTag extends TagSupport {
	private PageContext pageContext;
	private static Random rand = new SecureRandom();
	private static Object uniqueIdLock = new Object();
	private static Object cacheIdLock = new Object();
	private static final char fillchar = '=';
	private static final String cvt = // 64 unique characters are enough
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@$";
	private static int HOW_LONG = 7;
	private String code = null;
	private String separator = System.getProperty("file.separator");
	private String cacheDir = null;
	/**
	 * Scratch buffer for getChunk; it must be set to eight zero digits before encode is called.
	 */
	private StringBuffer b8 = null;

	/**
	 * @param code
	 *            The code to set.
	 */
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * @return code entity.
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param pageContext
	 *            The pageContext to set.
	 */
	public void setPageContext(PageContext pageContext) {
		this.pageContext = pageContext;
	}
	/**
	 * @param cacheDir
	 *            Directory name for saving dynamic cache
	 */
	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}
	/**
	 * @return cacheDir directory for the code cache.
	 */
	public String getCacheDir() {
		return this.cacheDir;
	}
	public int doEndTag() throws JspException {
		String sCode = this.code;
		String sDir = this.getDir();
		String sFile = null, sScript = null;
		if (this.cacheDir != null) {
			String sCacheDir = this.cacheDir;
			// A separator is added where missing so that sDir + sFile below forms a full path;
			// sCacheDir gets a trailing slash for the same reason.
			if (sDir.endsWith("\\") || sDir.endsWith("/")) {
			} else {
				sDir = sDir + this.separator;
			}
			if (sCacheDir.endsWith("\\") || sCacheDir.endsWith("/")) {
			} else {
				sCacheDir = sCacheDir + "/";
			}
			File fCacheDir = new File(sDir + this.cacheDir);
			if (fCacheDir == null) {
				throw new JspException(
						"AjaxEval:could not use cache directory "
								+ this.cacheDir);
			}
			// The cache directory must already exist, be a directory and be readable and writable,
			// otherwise the tag fails with JspException.
			if (!fCacheDir.isDirectory()) {
				throw new JspException(
						"AjaxEval:could not use cache directory "
								+ this.cacheDir);
			}
			if (!(fCacheDir.canRead() && fCacheDir.canWrite())) {
				throw new JspException(
						"AjaxEval:could not read/write cache directory "
								+ this.cacheDir);
			}
			MessageDigest messageDigest;
			try {
				// The standard JDK resolves "SHA" to SHA-1, which gives a 20-byte digest.
				messageDigest = MessageDigest.getInstance("SHA");
			} catch (Exception e) {
				throw new JspException(
						"AjaxEvalCode: could not calculate digest. "
								+ e.toString());
			}
			messageDigest.update(sCode.getBytes());
			byte[] digest = messageDigest.digest();
			// the cached file name is derived from the digest of the code
			this.b8 = new StringBuffer("00000000");
			// A 20-byte digest encodes as six full 3-byte groups plus a 2-byte remainder, giving
			// 24 + 4 = 28 characters that end in one '='.
			sFile = this.encode(digest, digest.length);
			sFile = sCacheDir + sFile + ".jsp";
			boolean ok = true;
			// The static lock covers both the existence check and the write, so concurrent
			// requests for the same code in this JVM do not write the same file twice at once.
			synchronized (this.cacheIdLock) {
				File f = new File(sDir + sFile);
				if (f == null)
					ok = false;
				else if (!f.isFile())
					ok = false;
				else if (!f.canRead())
					ok = false;
				if (!ok) {
					try {
						try (FileOutputStream outFile = new FileOutputStream(sDir
								+ sFile)) {
							outFile.write(this.translate(sCode).getBytes());
						}
					} catch (Exception e) {
						throw new JspException(
								"AjaxEvalCode:Could not create temp file "
										+ e.getMessage());
					}
				}
			}
		} else { // generate new servlet name each time
			// The non-cached path takes a fresh name and adds the same self-deleting scriptlet as
			// the body tag.
			sFile = this.getFile();
			try (FileOutputStream outFile = new FileOutputStream(sDir
					+ this.separator + sFile)) {
				String sTmp = sCode;
				sTmp = sTmp
						+ "<% try { java.io.File ajaxEvalBodyFile = new java.io.File(\"";
				sTmp = sTmp + this.prepareDir(sDir);
				sTmp = sTmp + "\",\"";
				sTmp = sTmp + sFile;
				sTmp = sTmp + "\"); ajaxEvalBodyFile.delete();}catch(Exception e) {} %>";
				outFile.write(this.translate(sTmp).getBytes());
			} catch (Exception e) {
				throw new JspException("AjaxEval:Could not create temp file "
						+ e.getMessage());
			}
		}
		// In cache mode sFile includes the cache directory prefix, so the script receives a path
		// relative to the page.
		sScript = "\n<script language=\"JavaScript\" type=\"text/javascript\">\n";
		sScript = sScript + "cjAjaxEngine('" + sFile + "',null,null);";
		sScript = sScript + "\n</script>\n";
		try {
			this.pageContext.getOut().write(sScript);
		} catch (Exception e) {
			throw new JspException("AjaxEvalCode: could not write data");
		}
		this.dropData();
		return EVAL_PAGE;
	}
	private String prepareDir(String sDir) {
		StringBuffer sbDir = new StringBuffer("");
		int i = 0;
		char c;
		for (i = 0; i < sDir.length(); i++) {
			c = sDir.charAt(i);
			if (c == '\\')
				sbDir.append("/");
			else
				sbDir.append(c);
		}
		return sbDir.toString();
	}
	/** converts the entities &amp;lt; and &amp;gt; back to &lt; and &gt;
	 * 
	 * @param sCode
	 * @return
	 */
	private String translate(String sCode) {
		String sTmp = sCode;
		sTmp = this.replace(sTmp, "&lt;", "<");
		sTmp = this.replace(sTmp, "&gt;", ">");
		return sTmp;
	}
	/** replaces each occurrence of the literal substring f with t.
	 * 
	 * @param sCode
	 * @param f
	 * @param t
	 * @return A string derived from sCode by replacing every occurrence of f
	 *         with t.
	 */
	private String replace(String sCode, String f, String t) {
		StringBuffer sbTmp = new StringBuffer("");
		String sTmp = sCode;
		while (true) {
			if (sTmp.length() <= 0)
				break;
			int i = sTmp.indexOf(f);
			if (i < 0)
				break;
			if (i > 0)
				sbTmp.append(sTmp.substring(0, i));
			sbTmp.append(t);
			if ((i + f.length()) >= sTmp.length()) {
				sTmp = "";
				break;
			}
			sTmp = sTmp.substring(i + f.length());
		}
		if (sTmp.length() > 0)
			sbTmp.append(sTmp);
		return sbTmp.toString();
	}
	/** returns servlet file name
	 * 
	 * @return
	 */
	private String getFile() {
		return (this.getUniqueId() + ".jsp");
	}
	private String getDir() {
		String relativePath = ((HttpServletRequest) this.pageContext
				.getRequest()).getServletPath();
		String sPath = this.pageContext.getServletContext().getRealPath(
				relativePath);
		return getDirectory(sPath);
	}
	/** generate unique id-file name
	 * 
	 * @return
	 */
	private String getUniqueId() {
		String sFile = "";
		synchronized (uniqueIdLock) {
			sFile = String.valueOf(System.currentTimeMillis());
			for (int i = 1; i <= this.HOW_LONG; i++) {
				sFile = sFile + (int) (1 + HOW_LONG * rand.nextDouble());
			}
		}
		return sFile;
	}
	public void release() {
		this.dropData();
	}
	private void dropData() {
		this.code = null;
		this.cacheDir = null;
		this.b8 = null;
	}
	/** returns the directory part of an absolute path, keeping the trailing
	 * separator, i.e. d:/pgms/baan.html:d:/pgms/, /usr/tmp/ifix.c:/usr/tmp/
	 * 
	 * @param sPath
	 *            absolute path
	 *  
	 */
	private String getDirectory(String sPath) {
		if (sPath == null) return null;
		int i = sPath.lastIndexOf("\\");
		if (i < 0) i = sPath.lastIndexOf("/");
		if (i < 0) return sPath;
		return sPath.substring(0, (i + 1));
	}
	/**
	 * Integer.toBinaryString sign-extends negative bytes to 32 bits, so only the last eight are
	 * kept; positive values are left-padded. For example, -1 gives 11111111 and 5 gives 00000101.
	 */
	private String toBinaryString(byte b) {
		String sBits = Integer.toBinaryString(b);
		if (b < 0) sBits = sBits.substring(sBits.length() - 8);
		while (sBits.length() < 8) sBits = "0" + sBits;
		return sBits;
	}
	/**
	 * Copies six bits from startAt into positions 2 to 7 of b8, keeping two leading zeros, and
	 * parses the result in base 2 to an index from 0 to 63. For example, bits 101101 give
	 * 00101101, which is 45.
	 */
	private int getChunk(String str, int startAt) {
		for (int i = 2; i <= 7; i++) {
			b8.setCharAt(i, str.charAt(startAt + i - 2)); // copy sub-string
		}
		return Integer.parseInt(b8.toString(), 2);
	}
	/** encodes bytes base64-style using the cvt alphabet
	 * 
	 * @param bytes
	 * @param count
	 * @return
	 */
	private String encode(byte[] bytes, int count) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < count; i += 3) {
			if (i + 2 < count) {
				String str = toBinaryString(bytes[i]) + 
				toBinaryString(bytes[i + 1]) + 
				toBinaryString(bytes[i + 2]);
				buffer.append(cvt.charAt(getChunk(str, 0)));
				buffer.append(cvt.charAt(getChunk(str, 6)));
				buffer.append(cvt.charAt(getChunk(str, 12)));
				buffer.append(cvt.charAt(getChunk(str, 18)));
			} else {
				if (i + 1 < count) {
					String str = toBinaryString(bytes[i]) + 
					toBinaryString(bytes[i + 1]) + "00";
					buffer.append(cvt.charAt(getChunk(str, 0)));
					buffer.append(cvt.charAt(getChunk(str, 6)));
					buffer.append(cvt.charAt(getChunk(str, 12)));
					buffer.append(fillchar);
				} else {
					String str = toBinaryString(bytes[i]) + "0000";
					buffer.append(cvt.charAt(getChunk(str, 0)));
					buffer.append(cvt.charAt(getChunk(str, 6)));
					buffer.append(fillchar);
					buffer.append(fillchar);
				}
			}
		}
		return buffer.toString();
	}
}
