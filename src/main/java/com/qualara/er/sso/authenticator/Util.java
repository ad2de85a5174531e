/*
 * Reads Kerberos data out of a JAAS Subject: a ticket from its private credentials, the name of
 * its first principal, and the server name of its first ticket. It also rebuilds a KerberosTicket
 * from Java-serialized bytes. Each method is static and keeps no state beyond the shared logger.
 */
package com.qualara.er.sso.authenticator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.Principal;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.apache.log4j.Logger;

public class Util
{
   private static final Logger logger =
   	Logger.getLogger( Util.class );

   /**
    * Returns the first Kerberos Ticket found in the private
    * credentials of an existing Subject
    * @param a Subject instance
    * @return KerberosTicket
    */
    protected static KerberosTicket getKerberosTicket( Subject subject, boolean tgt )
    {
	  	logger.debug("Retrieving KerberosTicket");
        // Asking for Object.class returns every private credential, so the set's iteration order
        // decides which ticket is found first.
        Set<Object> creds = subject.getPrivateCredentials( Object.class );
        Iterator<Object> i = creds.iterator();
        while( i.hasNext() )
        {
            Object cred = i.next();
            if (( cred instanceof KerberosTicket ))
            {
            	KerberosTicket ticket = (KerberosTicket)cred;
	            // Both branches log the same fields and return the ticket, so the first
	            // KerberosTicket met is returned whatever tgt and the server name are.
	            if(!(ticket.getServer().getName().startsWith( "krbtgt" )) && tgt)
                {
	                logger.debug("Service Principal Name="+ticket.getServer().getName());
	                logger.debug("Client Principal Name="+ticket.getClient().getName());
	                logger.debug("Domain="+ticket.getServer().getRealm());
	                logger.debug("Authorized time="+ticket.getAuthTime());
	                logger.debug("Expiration time="+ticket.getEndTime());
	                logger.debug("Session Key type = "+ticket.getSessionKeyType());
                	return ticket;
                }
                else
                {
                    logger.debug("Service Principal Name="+ticket.getServer().getName());
                    logger.debug("Client Principal Name="+ticket.getClient().getName());
                    logger.debug("Domain="+ticket.getServer().getRealm());
                    logger.debug("Authorized time="+ticket.getAuthTime());
                    logger.debug("Expiration time="+ticket.getEndTime());
                    logger.debug("Session Key type = "+ticket.getSessionKeyType());
                    return ticket;
                }
            }
        }
        // Reached only when the Subject holds no KerberosTicket credential.
        return null;
    }

    /**
     * Returns current user from the given subject
     *
     * @param Subject
     * @return String - principal name
     */
    protected static String getCurrentUser( Subject subject )
    {
    	// Takes whichever principal the set yields first, of any Principal type, and gives null
    	// when the Subject has no principals.
    	Iterator iter = (subject.getPrincipals()).iterator();
    	if ( iter.hasNext() )
    	{
    		Principal kp = (Principal)iter.next();
	        return kp.getName();
    	}
        return null;
    }

    /**
     * Retuns the service principal host name
     *
     * @param Subject
     * @return String - principal name
     */
    protected static String getHost( Subject subject )
    {
        Set<Object>creds = subject.getPrivateCredentials( Object.class );
        Iterator<Object> i = creds.iterator();
        while( i.hasNext() )
        {
            Object cred  = i.next();
            if ( ( cred instanceof KerberosTicket ) )
            {
                KerberosTicket ticket = (KerberosTicket)cred;
                // KerberosPrincipal.getName includes the realm, so a service ticket yields a value
                // such as HTTP/host@REALM rather than a bare host name.
                return ticket.getServer().getName();
            }
        }
        return null;
    }
    
    /**
     * Deserializes the given byte array into a KerberosTicket
     *
     * @param bytes a byte array representation of a KerberosTicket object
     * @return a KerberosTicket object
     */
    protected static KerberosTicket toKerberosTicket( byte[] bytes )
    {
        KerberosTicket kt = null;

        try {
            // An IOException or ClassNotFoundException is logged and null is returned. A stream
            // holding some other object type throws an unchecked ClassCastException, which is not
            // caught here.
            kt = (KerberosTicket)new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch ( IOException ioe ) {
            logger.debug( "IOException occurred. " + ioe.getMessage() );
        } catch ( ClassNotFoundException cnfe ) {
            logger.debug( "CallNotFoundException occurred. " + cnfe.getMessage() );
        }

        return kt;
    }
}
