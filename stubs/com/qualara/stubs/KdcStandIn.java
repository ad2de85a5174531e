package com.qualara.stubs;

import java.io.File;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Stand-in for the Kerberos KDC (a domain controller in production): Apache Kerby's
 * SimpleKdcServer on localhost port 88, UDP and TCP, realm EXAMPLE.COM, with the local user
 * whose keytab the JAAS entry KerberosLocalUser (jaas.conf) uses, and the service principal
 * HTTP/localhost. Its work folder is target/kdc.
 */
public class KdcStandIn
{
	public static final String REALM = "EXAMPLE.COM";
	public static final String LOCAL_USER = "localuser@" + REALM;

	public static SimpleKdcServer start() throws KrbException
	{
		File workDir = new File( "target/kdc" );
		File keytab = new File( workDir, "localuser.keytab" );
		workDir.mkdirs();
		keytab.delete();
		SimpleKdcServer kdc = new SimpleKdcServer();
		kdc.setWorkDir( workDir );
		kdc.setKdcHost( "localhost" );
		kdc.setKdcRealm( REALM );
		kdc.setKdcTcpPort( 88 );
		kdc.setKdcUdpPort( 88 );
		kdc.setAllowTcp( true );
		kdc.setAllowUdp( true );
		kdc.init();
		// the JDK is to find this KDC through the SSO provider config, not Kerby's krb5.conf
		System.clearProperty( "java.security.krb5.conf" );
		kdc.createPrincipal( LOCAL_USER );
		kdc.createPrincipal( "HTTP/localhost@" + REALM );
		kdc.exportPrincipal( LOCAL_USER, keytab );
		kdc.start();
		return kdc;
	}
}
