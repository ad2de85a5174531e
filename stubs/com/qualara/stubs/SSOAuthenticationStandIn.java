package com.qualara.stubs;

import com.qualara.security.schema.Property;
import com.qualara.security.ws.axis.SSOAuthentication;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

/**
 * Stand-in for the SSO web service (SSOAuthentication, SOAP), a sign-in service of the platform.
 * Axis 1.4's own AxisServlet serves it as set in webapp/WEB-INF/server-config.wsdd.
 * It answers isSSOEnabled and getSSOProviderConfig from its settings, sso-stand-in.properties,
 * where a system property of the same name comes first, and makes its token from the bytes it
 * receives: their SHA-256 digest; it refuses a call without bytes.
 */
public class SSOAuthenticationStandIn implements SSOAuthentication
{
	private static final String[] PROVIDER_CONFIG =
		{ "KDC_ADDRESS", "REALM", "SERVICE_PRINCIPAL_NAME", "NTLM_CLIENT_DISABLED" };
	private static final Properties SETTINGS = new Properties();

	static
	{
		try ( InputStream in = SSOAuthenticationStandIn.class.getResourceAsStream( "/sso-stand-in.properties" ) )
		{
			SETTINGS.load( in );
		}
		catch ( IOException e )
		{
			throw new ExceptionInInitializerError( e );
		}
	}

	public boolean isSSOEnabled() throws RemoteException
	{
		return Boolean.parseBoolean( setting( "SSO_ENABLED" ) );
	}

	public Property[] getSSOProviderConfig( String providerName ) throws RemoteException
	{
		Property[] config = new Property[PROVIDER_CONFIG.length];
		for ( int i = 0; i < config.length; i++ )
		{
			config[i] = new Property( PROVIDER_CONFIG[i], setting( PROVIDER_CONFIG[i] ) );
		}
		return config;
	}

	public byte[] getToken( byte[] token ) throws RemoteException
	{
		if ( token == null )
		{
			throw new RemoteException( "No Kerberos token" );
		}
		try
		{
			return MessageDigest.getInstance( "SHA-256" ).digest( token );
		}
		catch ( NoSuchAlgorithmException e )
		{
			throw new RemoteException( e.getMessage(), e );
		}
	}

	private static String setting( String name )
	{
		return System.getProperty( name, SETTINGS.getProperty( name ) );
	}
}
