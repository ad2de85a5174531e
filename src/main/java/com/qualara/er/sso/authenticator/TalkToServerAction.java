package com.qualara.er.sso.authenticator;

import com.qualara.security.ws.axis.SSOAuthentication;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * This class utilizes GSSContext to perform
 * the negotiations for the context.
 */
class TalkToServerAction implements PrivilegedExceptionAction
{
    private String servicePrincipal;
    private SSOAuthentication authWS;
    private static final String KRB5OidString   = "1.2.840.113554.1.2.2";	// KRB5 per RFC 1964
    private final static Logger logger = Logger.getLogger( TalkToServerAction.class );

    public TalkToServerAction( String servicePrincipal, SSOAuthentication authWS )
    {
        this.servicePrincipal = servicePrincipal;
        this.authWS = authWS;
    }

    public Object run() throws GSSException, IOException
    {
	   	byte [] byteSSOToken = null;

    	GSSManager clientGssManager = GSSManager.getInstance();

        Oid krb5NameType = null;
        GSSName peer     = null;
        Oid krb5Mech     = null;
        int lifetime     = Integer.MAX_VALUE;
        GSSContext gssContext = null;

        // Define the Oid to be used for defining the format of the name
        // KRB5_NT_PRINCIPAL_NAME per RFC 1964
        krb5NameType = new Oid( "1.2.840.113554.1.2.2.1" );

        // KerberosV5 per RFC 1964
        krb5Mech = new Oid( KRB5OidString );

        // Define GSSName for the targetName using the Oid KRB5_NT_PRINCIPAL_NAME
        peer = clientGssManager.createName
        	( getServicePrincipalName(), krb5NameType );

        // Create an instance of a Client Context to be used for the
        // communication to the server.
        gssContext = clientGssManager.createContext
        	( peer, krb5Mech, null, lifetime );

        // set desired context options prior to context establishment
        gssContext.requestCredDeleg( true );

        // Create an empty inToken byte array to obtain the initial context token.
        byte[] inToken = new byte[0];
        byte[] outToken = gssContext.initSecContext( inToken, 0, inToken.length);

        if ( outToken != null )
        {
        	try
            {
        		// Make RPC call to getToken in SSOAuthentication class.
				byteSSOToken = authWS.getToken( outToken );
				if ( byteSSOToken == null || byteSSOToken.length <= 0 )
				{
					logger.debug( "Unable to obtain SSOToken. Check previous error(s)." );
				}
            }
        	catch ( Exception e )
            {
            	logger.debug( "RemoteException Occurred: " + e.getMessage() );
            	e.printStackTrace();
            }
        }
        gssContext.dispose();
    	
        return byteSSOToken;
    }
    public String getServicePrincipalName()
    {
        return servicePrincipal;
    }
}
