package com.qualara.er.sso.authenticator;

import com.qualara.capabilities.service.ServiceServices;
import com.qualara.security.schema.Property;
import com.qualara.security.ws.axis.SSOAuthentication;
import com.qualara.security.ws.axis.SSOAuthenticationServiceLocator;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 *
 * This class is used for HTTP Negotiate authentication.
 *
 */
public class SessionAuthenticatorImpl implements SessionAuthenticator
{
	private static final Logger logger =
		Logger.getLogger( SessionAuthenticatorImpl.class );

	private static final String BYTE_ARRAY_SSO_TOKEN = "SSO_TOKEN";

	private String SSO_CLIENT_STATE = "ssoClientState";
	private String SSO_AUTH_STATE = "ssoAuthState";

	private static String SSO_UNINITIALIZED  = "UNINITIALIZED";
	private static String SSO_NEGOTIATING    = "NEGOTIATING";
	private static String SSO_COMPLETE       = "COMPLETE";
	private static String SSO_ERROR          = "ERROR";
	private static String SSO_NO          = "SSO_NO";

	private static final String SERVICE_PATH = "/security-ws/services/SSOAuthentication";
	private static final String SERVICE_RESOURCE_ID = "security/ssoAuthentication";
	private static boolean bKDCset = false;
	
    private String NTLM_CLIENT_DISABLED = "NTLM_CLIENT_DISABLED";

	private SSOAuthentication authentication;

	/**
	 * Authenticate given the servlet request and response objects.
	 *
	 * @param request - servlet request object
	 * @param response - servlet response object
	 */
	public Map<String,Object> authenticate( ServletRequest request, ServletResponse response)
	{
		Map authCredentialMap = new HashMap();
		addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_UNINITIALIZED );
		// extract client state from session; if it is null, then this is a
		// new authentication negotiation
        if ( isSSOEnabledPlatform( request, response ) )
        {
			Map ClientStateMap =
				extractClientStateFromSession( (HttpServletRequest)request );

			// Obtain authorization parameter from HttpServletRequest object
			// to determine if it is a wibd login
            String authStr = getHttpServletRequestHeader( (HttpServletRequest)request );

			// did the session exist and did it contain ssoClientState
			if( ClientStateMap != null )
			{
				// Obtain Login As parameter from HttpServletRequest object
                String LoginAs = getHttpServletRequestParameter ( (HttpServletRequest)request, "LoginAs" );

                // obtain ssoAuthState value from ClientStateMap
                // if LoginAs parameter found, then client choose to Login As
                if ( LoginAs != null && LoginAs.equalsIgnoreCase("LoginAs") )
                {
                	logger.debug( "Client chooses not to use SSO." );
                	addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_NO );
                    bindClientStateToSession( (HttpServletRequest)request, authCredentialMap );
                }
                else
                {
		    		String ssoAuthState =
			    		(String)getCredentialMapEntry( ClientStateMap, SSO_AUTH_STATE );

    				// if ssoAuthState is NEGOTIATING, continue session authentication
			    	if ( ssoAuthState != null && ssoAuthState.equals(SSO_NEGOTIATING) )
			    	{
                       	try
                        {
        		    		authenticateSession( request, authStr, authCredentialMap );
			            } catch ( Exception ex ) {
			                logger.warn( "Exception occurred. " + ex.getLocalizedMessage() );
			                ex.printStackTrace();
				            addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_ERROR );
				            bindClientStateToSession( (HttpServletRequest)request, authCredentialMap );
			            }
		    		}
                }
			} else {
				// Perform authentication only
				if( authStr == null ){
                	// Obtain ActionName parameter from HttpServletRequest object.
                	String actionName = getHttpServletRequestParameter ( (HttpServletRequest)request, "actionName" );
                	// Obtain pes_userid parameter from HttpServletRequest object.
					String credProvided = getHttpServletRequestParameter ((HttpServletRequest)request, "pes_userid" );

	                // Check if authoriziation header is null and
	                // if Login As page is accessed the first time.
	                // Do not return Negotiate challenge in this case.
	                if ( actionName != null && actionName.equalsIgnoreCase("AuthenticateUserAction")  )
	                {
	                	logger.debug( "Client chooses not to use SSO." );
	                	addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_NO );
	                    bindClientStateToSession( (HttpServletRequest)request, authCredentialMap );
	                } else if ( actionName != null && actionName.equalsIgnoreCase("runJSP") && credProvided != null && credProvided.length() > 0 ) {
	                	// Check if the authorization header is null and the credentials are provided.
	                	// Do not return Negotiate challenge in this case.
		                addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_NO );
	                	bindClientStateToSession( (HttpServletRequest)request, authCredentialMap );
					} else {
				    	// header is empty, begin new authentication negotiation
		                genNegotiateChallenge( (HttpServletRequest)request, (HttpServletResponse)response, authCredentialMap );
					}
				}
			}
		}
		return authCredentialMap;
	}

	/**
     * Retrieve header parameter from the given HttpServletRequest object.
     */
    private String getHttpServletRequestHeader( HttpServletRequest httpServletRequest )
    {
    	return httpServletRequest.getHeader ( "Authorization" );
    }

	/**
     * Retrieve parameter from the given HttpServletRequest object.
     */
    private String getHttpServletRequestParameter( HttpServletRequest httpServletRequest, String parameter )
    {
    	return httpServletRequest.getParameter( parameter );
    }

//****************************************************************************************

	private void genNegotiateChallenge(HttpServletRequest request, HttpServletResponse response, Map authCredentialMap){
		try {
        	// set authentication state
	        addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_NEGOTIATING );
	        // bind the Negotiate Authentication Process to session
	        bindClientStateToSession( request, authCredentialMap);
	        logger.debug( "'Authorization' header is missing. Sending HTTP Negotiate challenge." );
	        addAuthenticationChallenge( request, response );
	    } catch ( IOException ioEx ) {
	        logger.warn( "IOException occurred. " + ioEx.getLocalizedMessage() );
	        ioEx.printStackTrace();
	        addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_ERROR );
	        bindClientStateToSession( request, authCredentialMap );
        }
	}

	/**
	 * Checks if platform running is SSO Enabled.
	 *
	 * @param request the servlet request object.
	 * @return a boolean which is true if SSO enabled and false otherwise
	 */
	private boolean  isSSOEnabledPlatform(ServletRequest request, ServletResponse response )
	{
		try
		{
			SSOAuthenticationServiceLocator locator =
				new SSOAuthenticationServiceLocator();

			URL wsURL = ServiceServices.getURL( SERVICE_RESOURCE_ID );

			logger.debug( "service url=" + wsURL.toString() );

			authentication =
				locator.getSSOAuthentication( wsURL );
			boolean bSSOEnabled = authentication.isSSOEnabled();

			if( bSSOEnabled )
			{// get providerconfig to set KDC address if it's not already avaialble.
				
				if (! bKDCset)
				{
					Property[] properties =
						authentication.getSSOProviderConfig( "" );
	
					// set the kdc address system property
					for( int i = 0; i < properties.length; i++ )
					{
						if ( properties[i].getName().equals( "KDC_ADDRESS" ) )
						{
	                    	String kdcAddress = properties[i].getValue();
	                        if( kdcAddress != null )
	                        {
	                            System.setProperty( "java.security.krb5.kdc", kdcAddress );
	                        }
	                        logger.debug( "Kerberos kdc: " + kdcAddress );
						}
						else if ( properties[i].getName().equals( "REALM" ) )
						{
	                    	String kerberosRealm = properties[i].getValue();
	                        if( kerberosRealm != null )
	                        {
	                            System.setProperty( "java.security.krb5.realm", kerberosRealm );
	                        }
	                        logger.debug( "Kerberos realm: "+kerberosRealm );
						}
						else if ( properties[i].getName()
                                    .equals( "SERVICE_PRINCIPAL_NAME" ) )
						{
	                    	String servicePrincipal = properties[i].getValue();
	                        if( servicePrincipal != null )
	                        {
	                            System.setProperty( "com.qualara.er.sso.authenticator.ServicePrincipal", servicePrincipal );
	                        }
	                        logger.debug( "Kerberos service principal: "+servicePrincipal );
						}
						else if ( properties[i].getName()
								.equals( "NTLM_CLIENT_DISABLED" ) )
						{
	                    	String ntlmClientDisbaled = properties[i].getValue();
	                        if( ntlmClientDisbaled != null )
	                        {
	                            System.setProperty( "com.qualara.er.sso.authenticator.ntlmClientDisbaled", ntlmClientDisbaled );
	                        }
	                        logger.debug( "NTLM Client Login: "+ntlmClientDisbaled );
						}

					}
					System.setProperty( "javax.security.auth.useSubjectCredsOnly", "false" );
	
					bKDCset = true;
				}
			}
			else
			{// NOTE - need to reset in case platform toggled from sso to non-sso and back to sso
				bKDCset = false;
			}
			return bSSOEnabled;
		} catch ( Exception e ) {
			logger.warn( "Exception occurred in bSSOEnabledPlatform()" );
			e.printStackTrace();
		}
		return false;
	}

    /**
     * The following method assumes an ssoClientState is available and the
     * ssoAuthState has been set to SSO_NEGOTIATING. This implies that this
     * is the second HTTP Negotiate exchange.
     */
    private void authenticateSession( ServletRequest request,
                                      String         authorization,
                                      Map            authCredentialMap )
    throws Exception
    {
        if ( authorization == null )
        {// Need to log as someone - no WiBD login credentials
           	addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_NO );
    		bindClientStateToSession( (HttpServletRequest)request, authCredentialMap );
            return;
        }

        logger.debug( "Authorization header received." );

        byte [] byteSSOToken = null;
        
        String ntlmClientDisable =
            System.getProperty( "com.qualara.er.sso.authenticator.ntlmClientDisbaled" );
        boolean isNtlmClientDisabled =
            (ntlmClientDisable == null ) ? true: ntlmClientDisable.equalsIgnoreCase(NTLM_CLIENT_DISABLED); 
		
		
        // Do NTLM authentication; the local user stands only for a browser on this machine
		if ( authorization.startsWith("TlRMTVNTUAA", 10 ) )
		{
            if (isNtlmClientDisabled || !request.getRemoteAddr().equals( request.getLocalAddr() )) {
                addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_NO );
                bindClientStateToSession( (HttpServletRequest)request, authCredentialMap );
                return;
            }
			byteSSOToken = NtlmSpnegoClientAuthenticator.getBinarySecurityToken( authentication );
	    	logger.debug("byteSSOToken: "+byteSSOToken);
		}
		else if ( !authorization.startsWith("TlRMTVNTUAA", 10 ) )
		{
			byteSSOToken = KerberosSpnegoClientAuthenticator.getBinarySecurityToken( authorization, authentication );
	    	logger.debug("byteSSOToken: "+byteSSOToken);
		}

		if( byteSSOToken != null )
		{//binarySecurityToken string is successfully retrieved
	    	addCredentialMapEntry
	    		( authCredentialMap, BYTE_ARRAY_SSO_TOKEN, byteSSOToken );
	        addCredentialMapEntry( authCredentialMap, SSO_AUTH_STATE, SSO_COMPLETE );
    		bindClientStateToSession( (HttpServletRequest)request, authCredentialMap );
		}
		else
		{// unable to retrieve binarySecurityToken
	    	throw new Exception( "byteSSOToken is null.", new Throwable() );
	    }
    }

	private void addAuthenticationChallenge( HttpServletRequest request,
                                             HttpServletResponse response )
    throws IOException
    {
        response.addHeader( "WWW-Authenticate", "Negotiate" );
        // Explicitly go to the end of the HTTP stack and let the
        // container send the "401" response back.
        response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
    }

	private void addCredentialMapEntry(Map credMap, String key, Object val){
		if(credMap != null){
			credMap.put(key, val);
		}
	}

	private Object getCredentialMapEntry(Map credMap, String key){
		if(credMap != null){
			return credMap.get(key);
		}
		return null;
	}

	private Map extractClientStateFromSession(HttpServletRequest request)
	{
		// get the existing session, if any, without creating one
        HttpSession session = request.getSession( false );
        // if session does not exist, then this is a new authentication
        // negotiation
        if( session == null )
        {
            return null;
        }
        return (Map)session.getAttribute( SSO_CLIENT_STATE );
	}

	private void bindClientStateToSession(HttpServletRequest request, Map credentialMap){
        HttpSession session = request.getSession(false);
        if( session != null )
        {// session already exsits
            session.setAttribute( SSO_CLIENT_STATE, credentialMap );
        } else {// create a new session
        	session = request.getSession();
    		session.setAttribute( SSO_CLIENT_STATE, credentialMap );
		}
	}
}
