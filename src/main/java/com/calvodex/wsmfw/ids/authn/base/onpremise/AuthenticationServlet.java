/*
 * Handles a POST to /authenticate: it builds a GoogleAuthenticator from the request's ids, checks
 * enrollment, and writes the factor's JSON result or a failure. An exception whose message is
 * VERIFICATION_SUCCESS counts as success. Any other exception is logged and answered with status
 * 500.
 */
package com.calvodex.wsmfw.ids.authn.base.onpremise;

import com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.impl.GoogleAuthenticator;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

@WebServlet("/authenticate")
public class AuthenticationServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(AuthenticationServlet.class.getName());

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

		JSONObject responseJSON = new JSONObject();
		try {
			// A missing or non-numeric parameter makes Long.valueOf throw NumberFormatException,
			// which ends in the 500 branch.
			GoogleAuthenticator authenticator = new GoogleAuthenticator(Long.valueOf(request.getParameter("user_id")), Long.valueOf(request.getParameter("factor_config_id")));
			if (authenticator.isEnrolled()) {
				responseJSON = authenticator.authenticate(request);
			}
			else {
				responseJSON.put("status", "failure");
				responseJSON.put("status_msg", "ids.authn.mfa.transaction.status_msg.not_enrolled");
			}
		}
		catch (Exception e) {
			// A success reported by throwing keeps the default status 200, since only the else
			// branch sets 500.
			if ("VERIFICATION_SUCCESS".equals(e.getMessage())) {
				responseJSON.put("status", "success");
				responseJSON.put("status_msg", "ads.statuscode.displaytext.success");
			}
			else {
				LOGGER.log(Level.INFO, "Exception while authenticating", e);
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				responseJSON.put("status", "failure");
			}
		}
		response.setContentType("application/json");
		response.getWriter().write(responseJSON.toString());
	}

}
