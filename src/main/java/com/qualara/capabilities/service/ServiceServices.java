package com.qualara.capabilities.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * Finds the services of the platform.
 */
public class ServiceServices
{
	private static final Properties SERVICES = new Properties();

	static
	{
		try ( InputStream in = ServiceServices.class.getResourceAsStream( "services.properties" ) )
		{
			SERVICES.load( in );
		}
		catch ( IOException e )
		{
			throw new ExceptionInInitializerError( e );
		}
	}

	/**
	 * Returns the URL of the service registered under the given resource id
	 * in services.properties; a system property of the same name comes first.
	 *
	 * @param resourceId such as security/ssoAuthentication
	 * @return the service's URL
	 */
	public static URL getURL( String resourceId ) throws MalformedURLException
	{
		return new URL( System.getProperty( resourceId, SERVICES.getProperty( resourceId ) ) );
	}
}
