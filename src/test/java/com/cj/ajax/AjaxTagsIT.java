/*
 * Integration tests that drive the running Jetty server over HTTP with HtmlUnit. Pages are either
 * fetched as raw responses, from which a regex pulls the script names passed to cjAjaxEngine, or
 * rendered in a headless browser that waits for the background requests those scripts start. The
 * tests check the rendered text, that uncached script files vanish after their one request, that
 * cached names repeat and hold the JSP source, and error responses.
 */
package com.cj.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * Runs the tags in Jetty, which the build starts before the integration tests with the
 * example in src/example and the test pages in src/test/webapp.
 */
public class AjaxTagsIT {
	private static final String BASE = "http://localhost:8080/";
	private static final File EXAMPLE = new File("src/example");
	private static final File TEST_PAGES = new File("src/test/webapp");
	/**
	 * Captures the quoted name in calls such as cjAjaxEngine('cache/x.jsp',null,null); a name
	 * containing a quote would not match.
	 */
	private static final Pattern CALL = Pattern.compile("cjAjaxEngine\\('([^']*)',null,null\\);");

	@Test
	public void eachTagShowsWhatItsJspComputedOnTheServer() throws Exception {
		HtmlPage page = browse("index.jsp");
		assertEquals("body 42", page.getElementById("body").getTextContent());
		assertEquals("code 48", page.getElementById("code").getTextContent());
		assertEquals("cached 54", page.getElementById("cached").getTextContent());
		assertEquals("page 60", page.getElementById("page").getTextContent());
	}

	@Test
	public void uncachedFileRunsAtItsOwnRequestAndIsThenGone() throws Exception {
		// Relies on page order: the first two names belong to the uncached body and code tags,
		// while index 2 is the cached one used in the next test.
		List<String> names = scriptNames("index.jsp");
		String[] values = { "'body 42';", "'code 48';" };
		for (int i = 0; i < values.length; i++) {
			File file = new File(EXAMPLE, names.get(i));
			assertTrue(file.isFile());
			String reply = get(names.get(i)).getContentAsString();
			assertTrue(reply, reply.trim().endsWith(values[i]));
			// The file existed before the request and is gone after it, so each uncached script
			// can be fetched only once.
			assertFalse(file.exists());
		}
	}

	@Test
	public void cachedNameStaysAndItsFileHoldsTheTranslatedCode() throws Exception {
		// Deleting the cached .jsp files makes the first render write a fresh cached file.
		for (File cached : new File(EXAMPLE, "cache").listFiles((dir, name) -> name.endsWith(".jsp"))) {
			cached.delete();
		}
		List<String> first = scriptNames("index.jsp");
		List<String> second = scriptNames("index.jsp");
		assertTrue(first.get(2), first.get(2).startsWith("cache/"));
		// Two renders must give the same cached name, whereas uncached names belong to a single
		// request.
		assertEquals(first.get(2), second.get(2));
		assertEquals("document.getElementById('cached').innerHTML = 'cached <%= 6 * 9 %>';",
				new String(Files.readAllBytes(new File(EXAMPLE, first.get(2)).toPath())));
		// the uncached files run once, as in a browser, and remove themselves
		for (int i = 0; i < 2; i++) {
			get(first.get(i));
			get(second.get(i));
		}
	}

	@Test
	public void cachedNameKeepsItsSlashWhereTheFileSeparatorIsABackslash() throws Exception {
		assertEquals("cached", browse("backslash.jsp").getElementById("cached").getTextContent());
	}

	@Test
	public void blankBodyWritesNoFileAndNoScript() throws Exception {
		// Counting entries before and after shows whether the blank body left any stray file in
		// the test folder.
		int files = TEST_PAGES.list().length;
		assertEquals(0, scriptNames("blank.jsp").size());
		assertEquals(files, TEST_PAGES.list().length);
	}

	@Test
	public void cacheDirThatIsNoFolderFailsThePage() throws Exception {
		WebResponse response = get("badcache.jsp");
		assertEquals(500, response.getStatusCode());
		assertTrue(response.getContentAsString().contains("could not use cache directory missing"));
	}

	/** loads the page in a browser and waits for the requests its scripts start */
	private static HtmlPage browse(String name) throws Exception {
		try (WebClient client = new WebClient()) {
			HtmlPage page = client.getPage(BASE + name);
			// Waits up to 10 seconds so the text the scripts fetch is in the DOM before the
			// assertions read it.
			client.waitForBackgroundJavaScript(10000);
			return page;
		}
	}

	private static List<String> scriptNames(String page) throws Exception {
		Matcher matcher = CALL.matcher(get(page).getContentAsString());
		List<String> names = new ArrayList<String>();
		while (matcher.find()) {
			names.add(matcher.group(1));
		}
		return names;
	}

	/**
	 * Loads the raw response without running scripts, so fetching a page does not consume its
	 * uncached script files.
	 */
	private static WebResponse get(String name) throws Exception {
		try (WebClient client = new WebClient()) {
			return client.loadWebResponse(new WebRequest(new URL(BASE + name)));
		}
	}
}
