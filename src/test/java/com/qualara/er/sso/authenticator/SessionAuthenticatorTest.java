/*
 * Tests SessionAuthenticatorImpl end to end over real HTTP. startExample launches ExampleServer
 * once on a free port. Each test then talks to the servlet through java.net.http clients whose
 * CookieManager carries the session cookie. Before every test, resetPlatform puts the service URL
 * and provider overrides back and toggles SSO_ENABLED. Tokens are assembled by hand with der and
 * hex, and assertSignedIn checks the reply against the SHA-256 digest of the Kerberos token.
 * Because the server, its port and all system properties are static and shared, each test relies
 * on that reset having run.
 */
package com.qualara.er.sso.authenticator;

import static org.junit.Assert.*;

import com.qualara.asn1.Asn1Decoder;
import com.qualara.asn1.Asn1Exception;
import com.qualara.er.sso.example.ExampleServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs, over HTTP against the example's servlet with the stand-ins of stubs/.
 */
public class SessionAuthenticatorTest
{
	/**
	 * Each OID constant is a whole DER element, tag 0x06 plus length, so it can go straight into
	 * der's parts.
	 */
	private static final byte[] KRB5_OID = der( 0x06, hex( "2a864886f712010202" ) );
	private static final byte[] SPNEGO_OID = der( 0x06, hex( "2b0601050502" ) );
	private static final byte[] NTLMSSP_OID = der( 0x06, hex( "2b06010401823702020a" ) );
	/**
	 * The test expects this fixed header to give SSO_NO until NTLM_CLIENT_DISABLED is set to NO.
	 */
	private static final String NTLM = "Negotiate TlRMTVNTUAABAAAAB4IIogAAAAAAAAAAAAAAAAAAAAAKAGFKAAAADw==";
	private static int port;
	/**
	 * serviceUrl keeps the address ExampleServer published, so a test that repoints it can be
	 * undone.
	 */
	private static String serviceUrl;

	@BeforeClass
	public static void startExample() throws Exception
	{
		// Port 0 lets Jetty pick a free port; the real one is read back from the first connector.
		port = ((ServerConnector)ExampleServer.start( 0 ).getConnectors()[0]).getLocalPort();
		serviceUrl = System.getProperty( "security/ssoAuthentication" );
	}

	/** Each test starts from the stand-in's own settings, with SSO switched off and on. */
	@Before
	public void resetPlatform() throws Exception
	{
		// Restoring the URL undoes the unreachable address that platformSSOSwitchAndProviderConfig
		// sets, which would otherwise leave later tests at UNINITIALIZED.
		System.setProperty( "security/ssoAuthentication", serviceUrl );
		System.clearProperty( "SERVICE_PRINCIPAL_NAME" );
		System.clearProperty( "NTLM_CLIENT_DISABLED" );
		resetPlatformSwitch();
	}

	@Test
	public void firstRequestGetsNegotiateChallenge() throws Exception
	{
		HttpResponse<String> response = get( session(), "", null );
		assertEquals( 401, response.statusCode() );
		assertEquals( "Negotiate", response.headers().firstValue( "WWW-Authenticate" ).get() );
	}

	@Test
	public void kerberosSignIn() throws Exception
	{
		byte[] mechToken = kerberosToken();
		// A [1] element holding a BIT STRING, the reqFlags slot of the negotiation token.
		byte[] flags = der( 0xa1, der( 0x03, hex( "0076" ) ) );
		assertSignedIn( mechToken, signIn( spnego( der( 0x30, KRB5_OID ), flags, mechToken ) ) );
	}

	@Test
	public void negotiateTokenFormsAndMechanisms() throws Exception
	{
		byte[] mechToken = kerberosToken();
		// browsers send no reqFlags; some list another mechanism first
		byte[] mechList = der( 0x30, NTLMSSP_OID, KRB5_OID );
		assertSignedIn( mechToken, signIn( spnego( mechList, new byte[0], mechToken ) ) );
		// A bare Kerberos GSS-API token with no SPNEGO wrapper must sign in too.
		assertSignedIn( mechToken, signIn( mechToken ) );
		// A GSS-API token whose mechanism is NTLMSSP is expected to end in ERROR, with no SSO
		// token.
		byte[] ntlmssp = der( 0x60, NTLMSSP_OID, hex( "0100" ) );
		assertEquals( "ssoAuthState=ERROR", signIn( ntlmssp ).body().trim() );
	}

	@Test
	public void malformedDerFails()
	{
		// Each entry must make readImplicitSequence or getOid throw. For example, "3000" starts
		// with 0x30, but readImplicitSequence(…, 64, 0) requires 64|0x20|0 = 0x60.
		String[] malformed = { "", "3000", "6005060300", "6080060100", "60840000000106", "6003040100", "6002061f" };
		for ( String bytes : malformed )
		{
			// The hex string is the assertion message, so a failure names its input.
			assertThrows( bytes, Asn1Exception.class, () -> Asn1Decoder.readImplicitSequence( hex( bytes ), 64, 0 ).getOid() );
		}
	}

	@Test
	public void ntlmClientSignsInAsLocalUserOnlyWhenAllowed() throws Exception
	{
		assertEquals( "ssoAuthState=SSO_NO", signIn( NTLM ).body().trim() );
		// NTLM sign-in takes effect only after the provider config is read again.
		System.setProperty( "NTLM_CLIENT_DISABLED", "NO" );
		resetPlatformSwitch();
		String body = signIn( NTLM ).body();
		assertTrue( body, body.startsWith( "ssoAuthState=COMPLETE\nSSO_TOKEN=" ) );
		assertEquals( "localuser@EXAMPLE.COM", NtlmSpnegoClientAuthenticator.getKerberosSubject()
			.getPrincipals().iterator().next().getName() );
		// the local user is not handed to a client that connects from another address
		String cookie = fromOtherAddress( "" ).replaceAll( "(?s).*\r\nSet-Cookie: ([^;]*).*", "Cookie: $1\r\n" );
		body = fromOtherAddress( cookie + "Authorization: " + NTLM + "\r\n" );
		// contains, not equals, because the raw response text includes the status line and
		// headers.
		assertTrue( body, body.contains( "ssoAuthState=SSO_NO" ) );
	}

	@Test
	public void kerberosSubjectHelpers() throws Exception
	{
		System.setProperty( "NTLM_CLIENT_DISABLED", "NO" );
		resetPlatformSwitch();
		signIn( NTLM );
		Subject subject = NtlmSpnegoClientAuthenticator.getKerberosSubject();
		KerberosTicket ticket = Util.getKerberosTicket( subject, true );
		assertEquals( "localuser@EXAMPLE.COM", ticket.getClient().getName() );
		assertEquals( "localuser@EXAMPLE.COM", Util.getCurrentUser( subject ) );
		assertEquals( "krbtgt/EXAMPLE.COM@EXAMPLE.COM", Util.getHost( subject ) );
		// A ticket written with ObjectOutputStream must come back equal, while a single byte that
		// is no serialized object must give null.
		ByteArrayOutputStream serialized = new ByteArrayOutputStream();
		new ObjectOutputStream( serialized ).writeObject( ticket );
		assertEquals( ticket, Util.toKerberosTicket( serialized.toByteArray() ) );
		assertNull( Util.toKerberosTicket( hex( "00" ) ) );

		// Seventeen bytes show dumpByte's layout: two hex digits and a space per byte, then after
		// sixteen a line break and a 12-space indent.
		byte[] bytes = new byte[17];
		bytes[0] = 0x0f;
		bytes[16] = (byte)0xab;
		assertEquals( "0f " + "00 ".repeat( 15 ) + "\n            ab ", KerberosSpnegoClientAuthenticator.dumpByte( bytes ) );
	}

	@Test
	public void clientsOptOutOfSSO() throws Exception
	{
		HttpClient session = session();
		get( session, "", null );
		// LoginAs on a session that was already challenged skips SSO.
		assertNoChallenge( "SSO_NO", get( session, "?LoginAs=LoginAs", null ) );
		assertNoChallenge( "SSO_NO", get( session(), "?actionName=AuthenticateUserAction", null ) );
		assertNoChallenge( "SSO_NO", get( session(), "?actionName=runJSP&pes_userid=jdoe", null ) );
		// An empty pes_userid does not count as a user, so the challenge comes back.
		assertEquals( 401, get( session(), "?actionName=runJSP&pes_userid=", null ).statusCode() );
		// A session that ignored its first challenge gets SSO_NO on the next request instead of
		// another 401.
		session = session();
		get( session, "", null );
		assertNoChallenge( "SSO_NO", get( session, "", null ) );
	}

	@Test
	public void platformSSOSwitchAndProviderConfig() throws Exception
	{
		System.setProperty( "SSO_ENABLED", "false" );
		// With SSO switched off, the servlet answers 200 without a challenge.
		assertNoChallenge( "UNINITIALIZED", get( session(), "", null ) );
		System.clearProperty( "SSO_ENABLED" );
		get( session(), "", null );
		// One request after switching SSO on reads the provider config and publishes it as these
		// system properties.
		assertEquals( "localhost", System.getProperty( "java.security.krb5.kdc" ) );
		assertEquals( "EXAMPLE.COM", System.getProperty( "java.security.krb5.realm" ) );
		assertEquals( "NTLM_CLIENT_DISABLED", System.getProperty( "com.qualara.er.sso.authenticator.ntlmClientDisbaled" ) );
		String principal = "com.qualara.er.sso.authenticator.ServicePrincipal";
		assertEquals( "HTTP/localhost@EXAMPLE.COM", System.getProperty( principal ) );

		// The new principal is ignored until SSO is toggled, so the config must be cached across
		// requests.
		System.setProperty( "SERVICE_PRINCIPAL_NAME", "HTTP/other@EXAMPLE.COM" );
		get( session(), "", null );
		assertEquals( "read once", "HTTP/localhost@EXAMPLE.COM", System.getProperty( principal ) );
		resetPlatformSwitch();
		assertEquals( "HTTP/other@EXAMPLE.COM", System.getProperty( principal ) );

		// Nothing in the example serves on port 1, and a failed service call is expected to leave
		// the state UNINITIALIZED.
		System.setProperty( "security/ssoAuthentication", "http://localhost:1/security-ws/services/SSOAuthentication" );
		assertNoChallenge( "UNINITIALIZED", get( session(), "", null ) );
	}

	/** Switches SSO off and on again, so that the provider config is read anew. */
	private void resetPlatformSwitch() throws Exception
	{
		System.setProperty( "SSO_ENABLED", "false" );
		get( session(), "", null );
		System.clearProperty( "SSO_ENABLED" );
		get( session(), "", null );
	}

	private static void assertSignedIn( byte[] kerberosToken, HttpResponse<String> response ) throws Exception
	{
		// The expected SSO token is the SHA-256 of the Kerberos token. trim drops dumpByte's
		// trailing space and println's line end.
		byte[] ssoToken = MessageDigest.getInstance( "SHA-256" ).digest( kerberosToken );
		assertEquals( "ssoAuthState=COMPLETE\nSSO_TOKEN=" + KerberosSpnegoClientAuthenticator.dumpByte( ssoToken ).trim(),
			response.body().trim() );
	}

	private static void assertNoChallenge( String ssoAuthState, HttpResponse<String> response )
	{
		assertEquals( 200, response.statusCode() );
		assertEquals( "ssoAuthState=" + ssoAuthState, response.body().trim() );
	}

	/** A GSS-API Kerberos token, long enough for DER's long length form. */
	private static byte[] kerberosToken()
	{
		byte[] apReq = new byte[300];
		for ( int i = 0; i < apReq.length; i++ )
		{
			apReq[i] = (byte)i;
		}
		// Body: 11 OID bytes + 2 + 300 = 313, above 255, so der writes 0x82 0x01 0x39.
		return der( 0x60, KRB5_OID, hex( "0100" ), apReq );
	}

	private static byte[] spnego( byte[] mechList, byte[] flags, byte[] mechToken )
	{
		// An [APPLICATION 0] token: SPNEGO OID, then [0] holding a SEQUENCE of [0] mechTypes, the
		// optional flags bytes and [2] mechToken as an OCTET STRING.
		return der( 0x60, SPNEGO_OID, der( 0xa0, der( 0x30, der( 0xa0, mechList ), flags, der( 0xa2, der( 0x04, mechToken ) ) ) ) );
	}

	private HttpResponse<String> signIn( byte[] token ) throws Exception
	{
		return signIn( "Negotiate " + Base64.getEncoder().encodeToString( token ) );
	}

	private HttpResponse<String> signIn( String authorization ) throws Exception
	{
		// Each sign-in uses a fresh session: it takes the 401 first, then answers in the same
		// session.
		HttpClient session = session();
		assertEquals( 401, get( session, "", null ).statusCode() );
		return get( session, "", authorization );
	}

	/** A request to 127.0.0.1 from 127.0.0.2, an address that is not the server's own. */
	private static String fromOtherAddress( String headers ) throws Exception
	{
		try ( Socket socket = new Socket( "127.0.0.1", port, InetAddress.getByName( "127.0.0.2" ), 0 ) )
		{
			// Connection: close makes the server end the stream, so readAllBytes returns the whole
			// response.
			socket.getOutputStream().write( ( "GET /app HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
				+ headers + "\r\n" ).getBytes() );
			return new String( socket.getInputStream().readAllBytes() );
		}
	}

	private static HttpClient session()
	{
		// A separate CookieManager per client gives each HttpClient its own server session.
		return HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
	}

	private static HttpResponse<String> get( HttpClient session, String query, String authorization ) throws Exception
	{
		// query is appended as given, so callers include the leading question mark.
		HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/app" + query ) );
		if ( authorization != null )
		{
			request.header( "Authorization", authorization );
		}
		return session.send( request.build(), HttpResponse.BodyHandlers.ofString() );
	}

	private static byte[] der( int tag, byte[]... parts )
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for ( byte[] part : parts )
		{
			body.writeBytes( part );
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write( tag );
		int length = body.size();
		// Only lengths up to 65535 fit: over 255 gets 0x82 and a high byte, 128 to 255 gets 0x81,
		// and below 128 gets the short form.
		if ( length > 255 )
		{
			out.write( 0x82 );
			out.write( length >> 8 );
		}
		else if ( length > 127 )
		{
			out.write( 0x81 );
		}
		// write(int) keeps the low 8 bits, so 313 writes 0x39 after 0x01.
		out.write( length );
		out.writeBytes( body.toByteArray() );
		return out.toByteArray();
	}

	private static byte[] hex( String hex )
	{
		// Expects an even-length string of hex digits, two characters per byte.
		byte[] bytes = new byte[hex.length() / 2];
		for ( int i = 0; i < bytes.length; i++ )
		{
			bytes[i] = (byte)Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
		}
		return bytes;
	}
}
