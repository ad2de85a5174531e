package com.qualara.security.ws.axis;

import com.qualara.security.schema.Property;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The SSO web service.
 */
public interface SSOAuthentication extends Remote
{
	/**
	 * @return true if the platform signs users in with SSO
	 */
	public boolean isSSOEnabled() throws RemoteException;

	/**
	 * @param providerName the SSO provider; "" for the platform's own
	 * @return the provider's settings, such as KDC_ADDRESS and REALM
	 */
	public Property[] getSSOProviderConfig( String providerName ) throws RemoteException;

	/**
	 * @param token a Kerberos token of the client
	 * @return the SSO token that signs the client in
	 */
	public byte[] getToken( byte[] token ) throws RemoteException;
}
