/*
 * Implements SSOAuthentication as SOAP calls made through Axis 1.4's dynamic Call API.
 * getSSOAuthentication returns an anonymous object bound to one endpoint URL. Each of its three
 * methods hands invoke the operation name, the expected return type and at most one argument, then
 * casts the result. invoke builds a new Call for every request and registers the type mapping on
 * it.
 */
package com.qualara.security.ws.axis;

import com.qualara.security.schema.Property;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

/**
 * Axis 1.4 client of the SSO web service.
 */
public class SSOAuthenticationServiceLocator extends Service
{
	private static final String NAMESPACE = "urn:SSOAuthentication";
	private static final QName PROPERTY = new QName( NAMESPACE, "Property" );

	/**
	 * @param portAddress the URL of the SSOAuthentication service
	 * @return an SSOAuthentication that calls the service at that URL
	 */
	public SSOAuthentication getSSOAuthentication( final URL portAddress )
	{
		// portAddress is captured by the anonymous class, so every method of the returned object
		// calls that same endpoint.
		return new SSOAuthentication()
		{
			public boolean isSSOEnabled() throws RemoteException
			{
				return ((Boolean)invoke( portAddress, "isSSOEnabled", XMLType.XSD_BOOLEAN, Boolean.class, null, null )).booleanValue();
			}

			public Property[] getSSOProviderConfig( String providerName ) throws RemoteException
			{
				return (Property[])invoke( portAddress, "getSSOProviderConfig", XMLType.SOAP_ARRAY, Property[].class, XMLType.XSD_STRING, providerName );
			}

			public byte[] getToken( byte[] token ) throws RemoteException
			{
				return (byte[])invoke( portAddress, "getToken", XMLType.XSD_BASE64, byte[].class, XMLType.XSD_BASE64, token );
			}
		};
	}

	private Object invoke( URL portAddress, String operation, QName returnType, Class returnClass,
	                       QName parameterType, Object parameter ) throws RemoteException
	{
		Call call = new Call( this );
		call.setTargetEndpointAddress( portAddress );
		call.setOperationName( new QName( NAMESPACE, operation ) );
		// Mapping Property to the urn:SSOAuthentication Property type lets the SOAP array from
		// getSSOProviderConfig deserialize into Property beans.
		call.registerTypeMapping( Property.class, PROPERTY,
			new BeanSerializerFactory( Property.class, PROPERTY ),
			new BeanDeserializerFactory( Property.class, PROPERTY ) );
		call.setReturnType( returnType, returnClass );
		// isSSOEnabled passes null here and sends no argument; the other two operations add one IN
		// parameter named in0.
		if ( parameterType == null )
		{
			return call.invoke( new Object[0] );
		}
		call.addParameter( "in0", parameterType, ParameterMode.IN );
		return call.invoke( new Object[] { parameter } );
	}
}
