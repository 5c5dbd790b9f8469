/*
 * Stand-in for the CRL verifier web service that DSCServlet asks through dscWSClient. It answers
 * a form POST of serialNumber and hostURL (the certificate's CRL distribution point) at
 * <base>/rest/CRLCheck/CRLState with a CertRevokedConstants code: it fetches the CRL at hostURL
 * and answers 002 when it lists the serial, else 001; 003 when the CRL can't be fetched and 006
 * when it can't be read.
 *
 * Usage: CRLCheckService [port]   (default: system property crl.service.port, else 8090)
 */
package org.selteza.eoffice.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CRLCheckService implements HttpHandler {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("crl.service.port", 8090);
		start(port);
		System.out.println("CRL web service: http://localhost:" + port + "/rest/CRLCheck/CRLState");
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new CRLCheckService());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().endsWith("/rest/CRLCheck/CRLState")) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(readAll(exchange.getRequestBody()), "UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		byte[] answer = check(new BigInteger(form.get("serialNumber")), form.get("hostURL")).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain");
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static String check(BigInteger serialNumber, String crlURL) {
		byte[] crl;
		try {
			crl = readAll(new URL(crlURL).openStream());
		} catch (IOException e) {
			return "003";
		}
		try {
			X509CRL x509Crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
			return x509Crl.getRevokedCertificate(serialNumber) != null ? "002" : "001";
		} catch (Exception e) {
			return "006";
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}
}
