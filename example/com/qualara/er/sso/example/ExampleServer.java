package com.qualara.er.sso.example;

import com.qualara.er.sso.authenticator.KerberosSpnegoClientAuthenticator;
import com.qualara.er.sso.authenticator.SessionAuthenticatorImpl;
import com.qualara.stubs.KdcStandIn;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.transport.http.AxisServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.resource.Resource;

/**
 * The example: Jetty with the stand-ins of stubs/ and one servlet that plays the web
 * application's part. It signs each request in with SessionAuthenticatorImpl and, unless
 * a 401 challenge was sent, writes back the map of client credentials that it got.
 */
public class ExampleServer
{
	public static void main( String[] args ) throws Exception
	{
		start( Integer.getInteger( "port", 8080 ) ).join();
	}

	/**
	 * Starts the KDC stand-in, then Jetty on the given port (0 for a free one) with the
	 * SSO web service stand-in and the servlet.
	 */
	public static Server start( int port ) throws Exception
	{
		KdcStandIn.start();
		System.setProperty( "java.security.auth.login.config",
			ExampleServer.class.getResource( "/jaas.conf" ).toString() );

		ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
		context.setBaseResource( Resource.newClassPathResource( "/webapp" ) );
		context.addServlet( AxisServlet.class, "/security-ws/services/*" );
		context.addServlet( new ServletHolder( new HttpServlet()
		{
			protected void service( HttpServletRequest request, HttpServletResponse response )
				throws IOException
			{
				Map<String,Object> credentials =
					new SessionAuthenticatorImpl().authenticate( request, response );
				if ( response.getStatus() != HttpServletResponse.SC_UNAUTHORIZED )
				{
					response.setContentType( "text/plain" );
					PrintWriter out = response.getWriter();
					out.println( "ssoAuthState=" + credentials.get( "ssoAuthState" ) );
					byte[] token = (byte[])credentials.get( "SSO_TOKEN" );
					if ( token != null )
					{
						out.println( "SSO_TOKEN=" + KerberosSpnegoClientAuthenticator.dumpByte( token ) );
					}
				}
			}
		} ), "/*" );

		Server server = new Server( port );
		server.setHandler( context );
		server.start();
		System.setProperty( "security/ssoAuthentication", "http://localhost:"
			+ ((ServerConnector)server.getConnectors()[0]).getLocalPort()
			+ "/security-ws/services/SSOAuthentication" );
		return server;
	}
}
