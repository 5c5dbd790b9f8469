/*
 * Runs DSCServlet end to end inside the Jetty web application that DscFixture starts once for the
 * class. Each servlet test builds a DSCRequestResponse, posts it through send and checks the
 * status and parameters of the reply. A test registers the user's certificate before it logs in,
 * verifies or signs, because those replies must carry the registered certificate back. The signing
 * test also drives the "content" page, first to stage what is to be signed and then to read back
 * what was stored, so within it the order page, source, upload cannot change. The last two tests
 * call CRLManager and DSCertificate directly, without the server.
 */
package org.selteza.eoffice.dsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.selteza.eoffice.dsc.DscFixture.*;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.selteza.eoffice.dsc.service.DSCManagerImpl;
import org.selteza.eoffice.dsc.servlet.DSCRequestResponse;
import org.selteza.eoffice.dsc.util.Base64Utils;
import org.selteza.eoffice.dsc.util.DSCUtil;
import org.selteza.eoffice.stub.CRLCheckService;

import com.sun.net.httpserver.HttpServer;

public class DSCServletTest {

	/**
	 * Request and reply parameters carrying a certificate or signed content are keyed by the fully
	 * qualified class names of DSCertificate and SignedContent.
	 */
	private static final String CERT = DSCertificate.class.getName();
	private static final String SIGNED = SignedContent.class.getName();

	/**
	 * One server serves every test in the class, so whatever one test registers stays on the
	 * server for the tests that follow.
	 */
	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer();
	}

	/**
	 * Sends the user's chain and private key under CERT, so that the login, verify and sign
	 * requests that follow have a registered certificate to answer with.
	 */
	private static DSCRequestResponse registerUser() throws Exception {
		return send(request("register", CERT, dsc(USER, USER_KEYS)));
	}

	@Test
	public void registerStoresTheCertificate() throws Exception {
		// A register request with no certificate parameter must fail, and its message must say so.
		DSCRequestResponse failed = send(request("register"));
		assertTrue(failed.isError());
		assertTrue(failed.getResponse(), failed.getResponse().contains("No certificate"));

		assertTrue(registerUser().isSuccess());
		// The login reply returns the stored certificate under CERT, so matching its serial number
		// shows that register kept the user's certificate.
		DSCertificate stored = (DSCertificate) send(request("authenticate", "authenticate:action", "login")).getParameter(CERT);
		assertEquals(USER.getSerialNumber(), stored.getSerialNumber());
	}

	@Test
	public void loginThenVerifyTheSignedSeed() throws Exception {
		registerUser();
		DSCRequestResponse login = send(request("authenticate", "authenticate:action", "login"));
		assertTrue(login.isSuccess());
		assertEquals(USER.getSerialNumber(), ((DSCertificate) login.getParameter(CERT)).getSerialNumber());
		// The login reply also carries a 12-character seed, which the client must sign to prove it
		// holds the key.
		String seed = (String) login.getParameter("dsc:login-seed");
		assertEquals(12, seed.length());

		// A valid signature by the right key over some other text is refused, so verify checks
		// what was signed as well as who signed it.
		SignedContent other = DSCUtil.signText("another text", dsc(USER, USER_KEYS), false);
		assertTrue(send(request("authenticate", "authenticate:action", "verify", SIGNED, other)).isError());
		SignedContent signedSeed = DSCUtil.signText(seed, dsc(USER, USER_KEYS), true);
		assertTrue(send(request("authenticate", "authenticate:action", "verify", SIGNED, signedSeed)).isSuccess());
	}

	/**
	 * Asks the servlet for whatever the last content page staged, and fails the calling test
	 * unless the reply succeeds and names the registered user's certificate.
	 */
	private static DSCRequestResponse source() throws Exception {
		DSCRequestResponse source = send(request("sign", "sign:action", "source"));
		assertTrue(source.getResponse(), source.isSuccess());
		assertEquals(USER.getSerialNumber(), ((DSCertificate) source.getParameter(CERT)).getSerialNumber());
		return source;
	}

	/**
	 * Posts one SignedContent, or a map of them keyed by content id, as the "signed" step of the
	 * sign request.
	 */
	private static DSCRequestResponse upload(Object signed) throws Exception {
		return send(request("sign", "sign:action", "signed", SIGNED, signed));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void signedTextsAndPdfAreAcceptedOnlyFromTheRegisteredKey() throws Exception {
		registerUser();
		// other pairs FAKE_CA, which has the CA's subject name, with OTHER_KEYS, the key that
		// certificate was made for, so its signatures are sound but come from a key that was never
		// registered.
		DSCertificate user = dsc(USER, USER_KEYS), other = new DSCertificate(new X509Certificate[] { FAKE_CA }, OTHER_KEYS.getPrivate());

		page("content?text=Hello", null);
		assertEquals("Hello", source().getParameter("sign:content"));
		// A correct signature over the staged text is still rejected when it comes from the
		// unregistered key.
		assertTrue(upload(DSCUtil.signText("Hello", other, false)).isError());
		// The text is staged and fetched again before the user's own upload.
		page("content?text=Hello", null);
		source();
		assertTrue(upload(DSCUtil.signText("Hello", user, false)).isSuccess());
		// After an accepted upload, a GET of the content page returns the stored signature as
		// Base64 text; decoding it and verifying it against USER shows the server kept the user's
		// signature over "Hello".
		byte[] signature = Base64Utils.decode(new String(page("content", null), "US-ASCII").trim().getBytes());
		assertTrue(DSCManagerImpl.verify(new SignedContent("Hello", signature, false), USER));

		// Two text parameters come back from source as a map from Long ids to texts, and each text
		// is signed and uploaded under its own id.
		page("content?text=One&text=Two", null);
		Map<Long, String> texts = (Map<Long, String>) source().getParameter("sign:contentMap");
		HashMap<Long, SignedContent> signed = new HashMap<Long, SignedContent>();
		for (Map.Entry<Long, String> text : texts.entrySet()) {
			signed.put(text.getKey(), DSCUtil.signText(text.getValue(), user, false));
		}
		assertTrue(upload(signed).isSuccess());
		// The content page then lists the stored entries, and the first one starts with id 1.
		assertTrue(new String(page("content", null), "US-ASCII").startsWith("1="));
		// Replacing the signature stored under id 2 with one from the other key makes the whole
		// upload fail, not just that entry.
		signed.put(2L, DSCUtil.signText("Two", other, false));
		assertTrue(upload(signed).isError());

		// Posting a PDF body along with visibility, remarks, page number and a rectangle stages a
		// file; source then reports the content type "file", page 1 and the PDF bytes.
		page("content?visibility=true&remarks=Approved&pageNumber=1&coordinate=300,50,550,120", java.nio.file.Files.readAllBytes(pdf().toPath()));
		DSCRequestResponse source = source();
		assertEquals("file", source.getParameter("sign:content-type"));
		assertEquals(Integer.valueOf(1), source.getParameter("sign:pageNumber"));
		byte[] pdf = (byte[]) source.getParameter("sign:content");
		// Both uploads sign the same staged PDF with the same appearance arguments, so the signing
		// key is the only difference between the rejected upload and the accepted one.
		assertTrue(upload(DSCUtil.signFile(pdf, other, "Approved", true, 1, "300,50,550,120", new Date())).isError());
		assertTrue(upload(DSCUtil.signFile(pdf, user, "Approved", true, 1, "300,50,550,120", new Date())).isSuccess());
		// The content page now returns the signed PDF itself, and verify accepts it as signed by
		// USER.
		assertTrue(DSCManagerImpl.verify(new SignedContent(page("content", null)), USER));
	}

	@Test
	public void isRevokedAsksTheSecondaryWhenThePrimaryIsDown() throws Exception {
		// Jetty servlets read their init parameters when they start, so the holder is stopped
		// before each change and started again afterwards.
		ServletHolder holder = webapp.getServletHandler().getServlet("DSCServlet");
		// The stub CRL service listens on a free port, because port 0 lets the system choose one;
		// the finally block shuts it down even if an assertion fails.
		HttpServer crlService = CRLCheckService.start(0);
		try {
			holder.stop();
			// With both CRL service parameters removed, isRevoked still replies: status "004" and
			// a server date.
			holder.getInitParameters().remove("PrimaryCRLWebService");
			holder.getInitParameters().remove("SecondaryCRLWebService");
			holder.start();
			DSCRequestResponse notCalled = send(request("isRevoked", CERT, dsc(REVOKED, REVOKED_KEYS)));
			assertEquals("004", notCalled.getParameter("crlWebserviceStatus"));
			assertNotNull(notCalled.getParameter("serverDate"));

			holder.stop();
			// The primary address is one this test treats as down, and the secondary points at the
			// stub; REVOKED is then expected to get "002" and USER "001", which both come from the
			// secondary.
			holder.setInitParameter("PrimaryCRLWebService", "http://localhost:1");
			holder.setInitParameter("SecondaryCRLWebService", "http://localhost:" + crlService.getAddress().getPort());
			holder.start();
			assertEquals("002", send(request("isRevoked", CERT, dsc(REVOKED, REVOKED_KEYS))).getParameter("crlWebserviceStatus"));
			assertEquals("001", send(request("isRevoked", CERT, dsc(USER, USER_KEYS))).getParameter("crlWebserviceStatus"));
		} finally {
			crlService.stop(0);
		}
	}

	@Test
	public void requestsItCannotHandleGetAFailureReply() throws Exception {
		// An unknown request name returns a failure reply whose text names NoSuchMethodException,
		// instead of an HTTP error.
		DSCRequestResponse unknown = send(request("unknown"));
		assertTrue(unknown.isError());
		assertTrue(unknown.getResponse(), unknown.getResponse().contains("NoSuchMethodException"));
		registerUser();
		assertTrue(send(request("authenticate", "authenticate:action", "login")).isSuccess());
		// The same login that succeeds on its own fails once an extra parameter holding a list is
		// added to it.
		assertTrue(send(request("authenticate", "authenticate:action", "login", "extra", new java.util.ArrayList<String>())).isError());
	}

	@Test
	public void getIsNotSupported() throws Exception {
		assertTrue(new String(page("DSCServlet", null), "UTF-8").contains("Method not supported!"));
	}

	@Test
	public void crlManagerAnswers() throws Exception {
		// REVOKED's serial is on the CRL and USER's is not; CA carries no CRL distribution point;
		// LOST points at a CRL file that is never written, so the manager reports a network issue.
		CRLManager crlManager = new CRLManager();
		assertEquals("REVOKED", crlManager.isCertRevoked(REVOKED));
		assertEquals("NOT REVOKED", crlManager.isCertRevoked(USER));
		assertEquals("NOT REVOKED", crlManager.isCertRevoked(CA));
		assertEquals("NETWORK ISSUE", crlManager.isCertRevoked(LOST));
	}

	@Test
	public void certificateAuthenticityAndValidity() throws Exception {
		// The chain from dsc ends in the real CA and comes with its private key; the same chain
		// with no key, or a chain ending in FAKE_CA, is not authentic.
		assertTrue(dsc(USER, USER_KEYS).isAuthentic());
		assertFalse(new DSCertificate(new X509Certificate[] { USER }, null).isAuthentic());
		assertFalse(new DSCertificate(new X509Certificate[] { USER, FAKE_CA }, null).isAuthentic());

		DSCertificate user = dsc(USER, USER_KEYS);
		// A null date counts as valid for this fresh certificate, while a time one second after
		// notAfter or one second before notBefore does not.
		assertTrue(user.isValid(null));
		assertFalse(user.isValid(new Date(USER.getNotAfter().getTime() + 1000)));
		assertFalse(user.isValid(new Date(USER.getNotBefore().getTime() - 1000)));
	}
}
