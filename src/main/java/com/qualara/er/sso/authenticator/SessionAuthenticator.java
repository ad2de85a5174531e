package com.qualara.er.sso.authenticator;

import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface SessionAuthenticator
{
	/**
	 * Process the negotiation given the request and response objects.
	 *
	 * @param request
	 * @param response
	 * @return A map representation of the client creds.
	 */
	public Map<String,Object> authenticate( ServletRequest request, ServletResponse response );
}
