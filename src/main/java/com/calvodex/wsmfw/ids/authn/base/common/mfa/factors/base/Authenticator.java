/*
 * Base for an authentication factor: it holds the user and factor config ids fixed at
 * construction. Subclasses say whether the user is enrolled and turn a request into a JSON result.
 */
package com.calvodex.wsmfw.ids.authn.base.common.mfa.factors.base;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public abstract class Authenticator {

	private final Long userId;
	private final Long authnFactorConfigId;

	public Authenticator(Long userId, Long authnFactorConfigId) {
		this.userId = userId;
		this.authnFactorConfigId = authnFactorConfigId;
	}

	public Long getUserId() {
		return userId;
	}

	public Long getFactorConfigId() {
		return authnFactorConfigId;
	}

	public abstract boolean isEnrolled();

	public abstract JSONObject authenticate(HttpServletRequest request) throws Exception;

}
