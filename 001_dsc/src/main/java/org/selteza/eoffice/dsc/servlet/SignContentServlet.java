package org.selteza.eoffice.dsc.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.selteza.eoffice.dsc.SignedContent;
import org.selteza.eoffice.dsc.util.Base64Utils;

import com.itextpdf.text.io.StreamUtil;

/** The page that holds the Signing applet: puts the content to sign into the session, where
 * DSCServlet's sign action reads it, and reads the signed result back.
 * <ul>
 * <li>GET with one or several "text" parameters: those texts are to be signed.</li>
 * <li>POST with a PDF as the body: that PDF is to be signed, with the parameters visibility
 * (true/false), remarks, pageNumber and coordinate ("llx,lly,urx,ury").</li>
 * <li>GET without "text": the signed result, the signed PDF or each text's Base64 signature on a line
 * (prefixed by its number when several texts were signed).</li>
 * </ul>
 */
public class SignContentServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		String[] texts = request.getParameterValues("text");
		if (texts != null) {
			newContent(session, "text");
			if (texts.length == 1) {
				session.setAttribute("sign:content", texts[0]);
			} else {
				HashMap<Long, String> contentMap = new HashMap<Long, String>();
				for (int i = 0; i < texts.length; i++) {
					contentMap.put(Long.valueOf(i + 1), texts[i]);
				}
				session.setAttribute("sign:contentMap", contentMap);
			}
			response.getWriter().println("Content ready for signing.");
			return;
		}
		Object signed = session.getAttribute(SignedContent.class.getName());
		if (signed == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Nothing has been signed.");
		} else if (signed instanceof SignedContent && ((SignedContent) signed).getSignedFile() != null) {
			response.setContentType("application/pdf");
			response.getOutputStream().write(((SignedContent) signed).getSignedFile());
		} else {
			response.setContentType("text/plain");
			PrintWriter out = response.getWriter();
			if (signed instanceof SignedContent) {
				out.println(signature((SignedContent) signed));
			} else {
				for (Map.Entry<?, ?> entry : ((Map<?, ?>) signed).entrySet()) {
					out.println(entry.getKey() + "=" + signature((SignedContent) entry.getValue()));
				}
			}
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		HttpSession session = request.getSession();
		byte[] pdf = StreamUtil.inputStreamToArray(request.getInputStream());
		newContent(session, "file");
		session.setAttribute("sign:content", pdf);
		session.setAttribute("sign:visibility", Boolean.valueOf(request.getParameter("visibility")));
		session.setAttribute("sign:remarks", request.getParameter("remarks"));
		session.setAttribute("sign:coordinate", request.getParameter("coordinate"));
		String pageNumber = request.getParameter("pageNumber");
		session.setAttribute("sign:pageNumber", pageNumber == null ? null : Integer.valueOf(pageNumber));
		response.getWriter().println("PDF of " + pdf.length + " bytes ready for signing.");
	}

	private static void newContent(HttpSession session, String contentType) {
		session.removeAttribute("sign:content");
		session.removeAttribute("sign:contentMap");
		session.removeAttribute(SignedContent.class.getName());
		session.setAttribute("sign:content-type", contentType);
	}

	private static String signature(SignedContent content) {
		return new String(content.isBase64() ? content.getSignature() : Base64Utils.encode(content.getSignature()));
	}
}
