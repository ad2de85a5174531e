package com.qualara.asn1;

/**
 * Thrown when bytes are not the DER encoding that the reader expects.
 */
public class Asn1Exception extends Exception
{
	public Asn1Exception( String message )
	{
		super( message );
	}
}
