/*
 * Builds, once per JVM in the static initialiser, the keys, certificates, CRL and PKCS#12 store
 * that the DSC tests need, and provides the calls that reach the web application. Certificates are
 * made with Bouncy Castle; the CRL is written to a file under target/dsc-test, and its file URI is
 * placed in the end-entity certificates. The system properties set here are visible to the web
 * application, because Jetty runs it in the same JVM. startServer must run before base, send or
 * page, since all of them read the server's connector. A default cookie handler that accepts every
 * cookie is installed, so HttpURLConnection carries cookies from each call to the next.
 */
package org.selteza.eoffice.dsc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.selteza.eoffice.dsc.servlet.DSCRequestResponse;
import org.selteza.eoffice.dsc.util.Base64Utils;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.io.StreamUtil;
import com.itextpdf.text.pdf.PdfWriter;

/** A CA with its CRL, a user's certificate, one on the CRL, one whose CRL is missing, another CA of the same name,
 * a PKCS#12 store of the first two (the dsc.keystore* properties), and DSCServlet in Jetty.
 */
public class DscFixture {
	/**
	 * Relative to the working directory, so every generated file ends up under the build's target
	 * folder.
	 */
	public static final File DIR = new File("target/dsc-test");
	/**
	 * Each key pair is generated independently when the class loads; LOST reuses USER_KEYS instead
	 * of having its own pair.
	 */
	public static final KeyPair CA_KEYS = keys(), USER_KEYS = keys(), REVOKED_KEYS = keys(), OTHER_KEYS = keys();
	public static final X509Certificate CA, USER, REVOKED, FAKE_CA, LOST;
	public static final String CRL_URL;

	static {
		try {
			DIR.mkdirs();
			File crl = new File(DIR, "ca.crl");
			// The URI is taken before the file exists, because the end-entity certificates must
			// embed it and the CRL can only be written once REVOKED's serial number is known.
			CRL_URL = crl.toURI().toString();
			CA = cert("Test CA", 1, CA_KEYS, CA_KEYS, null);
			// Same subject name as CA but its own key pair, so only a signature check can tell the
			// two apart.
			FAKE_CA = cert("Test CA", 2, OTHER_KEYS, OTHER_KEYS, null);
			USER = cert("Test User", 1001, USER_KEYS, CA_KEYS, CRL_URL);
			REVOKED = cert("Revoked User", 1002, REVOKED_KEYS, CA_KEYS, CRL_URL);
			// Nothing ever writes none.crl, so a revocation check for LOST cannot load its CRL.
			LOST = cert("Lost User", 1003, USER_KEYS, CA_KEYS, new File(DIR, "none.crl").toURI().toString());
			X509V2CRLGenerator crlGen = new X509V2CRLGenerator();
			crlGen.setIssuerDN(CA.getSubjectX500Principal());
			crlGen.setThisUpdate(new Date());
			// The CRL is current from now until one day later: 86400000 ms is 24 × 60 × 60 × 1000.
			crlGen.setNextUpdate(new Date(System.currentTimeMillis() + 86400000L));
			// REVOKED's serial is the only entry, so USER passes the same CRL that REVOKED fails.
			crlGen.addCRLEntry(REVOKED.getSerialNumber(), new Date(), CRLReason.keyCompromise);
			crlGen.setSignatureAlgorithm("SHA256withRSA");
			write(crl, crlGen.generate(CA_KEYS.getPrivate()).getEncoded());

			KeyStore store = KeyStore.getInstance("PKCS12");
			// Loading with a null stream creates an empty store that can then be filled.
			store.load(null, null);
			// Each entry holds the chain {end entity, CA} and uses the same password as the store
			// itself.
			store.setKeyEntry("user", USER_KEYS.getPrivate(), "secret".toCharArray(), new Certificate[] { USER, CA });
			store.setKeyEntry("revoked", REVOKED_KEYS.getPrivate(), "secret".toCharArray(), new Certificate[] { REVOKED, CA });
			File storeFile = new File(DIR, "dsc.p12");
			FileOutputStream out = new FileOutputStream(storeFile);
			store.store(out, "secret".toCharArray());
			out.close();
			// These are the properties that point code running in the web application at the store
			// written just above.
			System.setProperty("dsc.keystore.type", "PKCS12");
			System.setProperty("dsc.keystore", storeFile.getPath());
			System.setProperty("dsc.keystore.password", "secret");
			// Installing a process-wide cookie manager that accepts all cookies lets send and page
			// share whatever cookies the server sets.
			CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		} catch (Exception e) {
			// Any failure here turns into ExceptionInInitializerError, and after that the class
			// cannot be used anywhere in the JVM.
			throw new ExceptionInInitializerError(e);
		}
	}

	private static KeyPair keys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * With no CRL URL the certificate is self-signed: the issuer name equals cn. With a URL, the
	 * issuer is "Test CA" and the issuer key signs it. For example, cert("Test User", 1001,
	 * USER_KEYS, CA_KEYS, CRL_URL) gives issuer CN=Test CA and subject CN=Test User.
	 */
	private static X509Certificate cert(String cn, long serial, KeyPair subject, KeyPair issuer, String crlUrl) throws Exception {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial));
		gen.setIssuerDN(new X500Principal("CN=" + (crlUrl == null ? cn : "Test CA")));
		gen.setSubjectDN(new X500Principal("CN=" + cn));
		// Valid from one hour before creation until one day after it.
		gen.setNotBefore(new Date(System.currentTimeMillis() - 3600000L));
		gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
		gen.setPublicKey(subject.getPublic());
		gen.setSignatureAlgorithm("SHA256withRSA");
		if (crlUrl != null) {
			// Only end-entity certificates, the ones with a CRL URL, get the critical key-usage
			// extension for digital signature and non-repudiation, along with the distribution
			// point.
			gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
			gen.addExtension(X509Extensions.CRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
		}
		return gen.generate(issuer.getPrivate());
	}

	private static void write(File file, byte[] bytes) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	/** The user's DSC with its private key, as the applet reads it from the store. */
	public static DSCertificate dsc(X509Certificate cert, KeyPair keys) {
		// The chain is always the given certificate followed by CA, whichever certificate is
		// passed in.
		return new DSCertificate(new X509Certificate[] { cert, CA }, keys.getPrivate());
	}

	/**
	 * Writes a one-paragraph PDF to note.pdf, replacing the file on each call, and returns that
	 * file.
	 */
	public static File pdf() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, bytes);
		document.open();
		document.add(new Paragraph("Note for approval"));
		document.close();
		File file = new File(DIR, "note.pdf");
		write(file, bytes.toByteArray());
		return file;
	}

	/** Deploys the web application as web.xml says; its URL is base(). */
	public static WebAppContext webapp;
	private static Server server;

	public static void startServer() throws Exception {
		// Port 0 lets the server pick a free port; base reads the real port back from the first
		// connector.
		server = new Server(0);
		// Deploys src/main/webapp, with its web.xml, under the context path /dsc.
		webapp = new WebAppContext("src/main/webapp", "/dsc");
		// Classes are looked up in the parent class loader first, so the web application uses the
		// test's own classes, and objects serialized on one side deserialize into the same classes
		// on the other.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
	}

	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Only valid after startServer, because it reads the connector's local port.
	 */
	public static String base() {
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/dsc/";
	}

	/** POSTs the request to DSCServlet as an applet does and reads the response. */
	public static DSCRequestResponse send(DSCRequestResponse request) throws Exception {
		// The request is written with Java serialization, then Base64-encoded and URL-encoded as
		// the form field dscData.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bytes);
		oos.writeObject(request);
		oos.close();
		HttpURLConnection conn = (HttpURLConnection) new URL(base() + "DSCServlet").openConnection();
		// Writing a body makes HttpURLConnection send a POST.
		conn.setDoOutput(true);
		OutputStream out = conn.getOutputStream();
		out.write(("dscData=" + URLEncoder.encode(new String(Base64Utils.encode(bytes.toByteArray()), "US-ASCII"), "UTF-8")).getBytes("US-ASCII"));
		out.close();
		// The reply is read as raw Java serialization, with no Base64 step.
		return (DSCRequestResponse) new ObjectInputStream(conn.getInputStream()).readObject();
	}

	/**
	 * Parameters alternate key, value. For example, request("sign", "sign:action", "source") adds
	 * one parameter. An odd count throws ArrayIndexOutOfBoundsException, and a key that is not a
	 * String throws ClassCastException.
	 */
	public static DSCRequestResponse request(String name, Object... parameters) {
		DSCRequestResponse request = new DSCRequestResponse(name);
		for (int i = 0; i < parameters.length; i += 2) {
			request.addParameter((String) parameters[i], parameters[i + 1]);
		}
		return request;
	}

	/** GETs or, with a body, POSTs a page of the web application. */
	public static byte[] page(String path, byte[] body) throws Exception {
		// With a null body the request stays a GET.
		HttpURLConnection conn = (HttpURLConnection) new URL(base() + path).openConnection();
		if (body != null) {
			conn.setDoOutput(true);
			// Every body is sent as application/pdf, whatever its contents.
			conn.setRequestProperty("Content-Type", "application/pdf");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
		}
		// For codes of 400 and above, the body is read from the error stream, so error pages come
		// back as bytes instead of throwing.
		return StreamUtil.inputStreamToArray(conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream());
	}
}
