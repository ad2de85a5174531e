package com.qualara.er.sso.authenticator;

import com.qualara.asn1.Asn1;
import com.qualara.asn1.Asn1Decoder;
import com.qualara.asn1.Asn1Exception;
import com.qualara.security.ws.axis.SSOAuthentication;

import javax.security.auth.Subject;

import org.apache.axis.encoding.Base64;
import org.apache.log4j.Logger;

/**
 * Kerberos implementation of SPNEGO Client Authenticator.
 */
public class KerberosSpnegoClientAuthenticator
{
	private static final String SpnegoOidString = "1.3.6.1.5.5.2";	// SPNEGO
    private static final String KRB5OidString   = "1.2.840.113554.1.2.2";	// KRB5 per RFC 1964

    private static final String preferredMech = KRB5OidString;
    private static final Logger logger = Logger.getLogger( KerberosSpnegoClientAuthenticator.class );
    private static final String NEG_TOKEN ="Negotiate";

    private static Subject subject = null;

    /**
     * Get the token to pass to SSOAuthentication/getToken from the authentication header.
     *
     * @param negHeader String representing the Kerberos authentication header.
     * @param authWS  An ssoAuthentication object to carry out service requests.
     * @return A byte array to call SSOAuthentication/getToken with.
     */
    static public byte[] getBinarySecurityToken( String negHeader, SSOAuthentication authWS )
    {
    	byte [] byteSSOToken = null;

    	if ( negHeader != null )
    	{
    		String authToken = negHeader.substring( NEG_TOKEN.length() + 1);
    		// B64 decode clientToken
			byte [] outToken = Base64.decode( authToken );
			try
			{
				outToken = unencapsulateKerberosToken( outToken );
			}
			catch ( Asn1Exception asn1 )
			{
				logger.debug( "Asn1Exception Occurred: " + asn1.getMessage() );
				asn1.printStackTrace();
			}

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
		return byteSSOToken;
    }

    static public Subject getKerberosSubject()
    {
    	return subject;
    }
    
    private static byte[] unencapsulateKerberosToken( byte[] arrayByte )
        throws Asn1Exception
    {
    	Asn1 gssApiToken = Asn1Decoder.readImplicitSequence( arrayByte, 64, 0 );
    	String OidStr = gssApiToken.getOid();
		boolean spnegoEncapsulation = OidStr.equals(SpnegoOidString);

		if ( !spnegoEncapsulation )
		{
			logger.debug( "We did not get SPNEGO Token: " + OidStr );
			if ( OidStr.equals(KRB5OidString) )
			{
	            // The token has no SPNEGO framing - arrayByte is the
	            // Kerberos token itself
	             return arrayByte;
	        }
			else
			{
	            return null;
			}
		}

        // get the body of the SPNEGO framing where the NegotiationToken is
		Asn1 negotiationToken = gssApiToken.getSequence( 0 );

        boolean offersPreferredMech = false;

        // NegTokenInit, may appear in the first reply
        if (negotiationToken.nextTag(128, 0))
        {
            byte[] mechListReceived = negotiationToken.getDEREncoding( 0 );

            // get the sequence of mech oids, in order of decreasing preference
            //
            // MechType is defined as:
            //   MechType::= OBJECT IDENTIFIER
            //   MechTypeList ::= SEQUENCE of MechType
        	Asn1 mechListIter = Asn1Decoder.readSequence( mechListReceived );

            while (mechListIter.hasNext())
            {
                String oidStr = mechListIter.getOid();

                logger.debug("  mechList oid: " + oidStr);
                if ( matchesPreferredMech( oidStr ) )
                {
                    offersPreferredMech = true;
                    break;
                }
            }
        }

        if ( !offersPreferredMech )
        {
            logger.debug("Something is wrong. Did not match with PreferredMech");
            return null;
        }

        // NegotiationToken, will appear in the first reply
        byte[] kerberosToken = null;
        if (negotiationToken.nextTag(128, 2))
        {
            kerberosToken = negotiationToken.getOctetString( 2 );
        }

        return kerberosToken;
    }

    /**
		Matches a mechanism oid from the mechanism list against the preferred mechanism.
	 */
    private static boolean matchesPreferredMech(String OidStr)
    {
    	return ( OidStr.equals(KRB5OidString) ) ||
          ( preferredMech.equals(KRB5OidString) &&
          preferredMech.equals(OidStr) );
    }

    public static String dumpByte( byte[] bytes )
    {
    	StringBuffer buffer = new StringBuffer();
		for ( int i = 0; i < bytes.length; i++ )
		{
			if ( i == 16 )
			{
				buffer.append( "\n            " );
			}
			if ( bytes[i] < 16 && bytes[i] >= 0 )
			{
			    buffer.append( "0" + Integer.toHexString(bytes[i] & 0xff )+ " ");
			}
			else
			{
				buffer.append(Integer.toHexString(bytes[i]&0xff )+ " ");
			}
		}
		return buffer.toString();
    }
}
