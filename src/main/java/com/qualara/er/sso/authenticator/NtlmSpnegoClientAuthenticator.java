package com.qualara.er.sso.authenticator;

import com.qualara.security.ws.axis.SSOAuthentication;

import java.io.IOException;
import java.security.PrivilegedActionException;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

/**
 * Windows NTLM implementation of SPNEGO Client Authenticator.
 */

public class NtlmSpnegoClientAuthenticator
{
    private static final Logger logger = Logger.getLogger( NtlmSpnegoClientAuthenticator.class );
    private static Subject subject = null;

    /**
     * Get the token to pass to SSOAuthentication/getToken by logging in
     * as the local Kerberos user.
     *
     * @param authentication SSOAuthentication object to carry out service requests.
     * @return A byte array to call SSOAuthentication/getToken with.
     */
    static public byte[] getBinarySecurityToken( SSOAuthentication authentication  )
    {
    	LoginContext lc = null;
    	byte [] byteSSOToken = null;

    	try {
	    	lc = new LoginContext( "KerberosLocalUser" );
	    	byteSSOToken = performLogin( lc, authentication );
	    	return byteSSOToken;
    	} catch ( LoginException logEx ) {
		    logger.error( "LoginException Occurred: " + logEx.getMessage() );
		    logEx.printStackTrace();
    	} catch ( PrivilegedActionException privActEx ) {
		    logger.error( "PrivilegedActionException Occurred: " + privActEx.getMessage() );
		    privActEx.printStackTrace();
		} catch (IOException ioEx) {
			logger.error( "IOException Occurred: " + ioEx.getMessage() );
			ioEx.printStackTrace();
		}
		return byteSSOToken;
    }
    
	static public Subject getKerberosSubject()
	{
		return subject;
	}

	private static byte[] performLogin( LoginContext lc, SSOAuthentication authWS  )
    throws LoginException, PrivilegedActionException, IOException
    {
        // Invoke Login.
        lc.login();
        // Get the Subject from the LoginContext.
        subject = lc.getSubject();

        // Get the service principal name from the system properties.
        String ServicePrincipal =
        	System.getProperty( "com.qualara.er.sso.authenticator.ServicePrincipal" );
        
        // Perform a PrivilegedAction under the now-logged-in Subject.
       	byte[] byteSSOToken = (byte[]) Subject.doAs
       	(
            subject,
            new TalkToServerAction( ServicePrincipal, authWS )
        );
        return byteSSOToken;
    }
}
