package com.qualara.asn1;

/**
 * Reads constructed DER values.
 */
public class Asn1Decoder
{
	/**
	 * Reads a constructed value with the given implicit tag, such as the
	 * [APPLICATION 0] framing of a GSS-API token.
	 *
	 * @param bytes the DER encoding
	 * @param tagClass 0 universal, 64 application, 128 context-specific
	 * @param tagNumber the tag number
	 * @return an Asn1 that walks the elements inside the value
	 */
	public static Asn1 readImplicitSequence( byte[] bytes, int tagClass, int tagNumber )
		throws Asn1Exception
	{
		if ( bytes.length == 0 || ( bytes[0] & 0xff ) != ( tagClass | 0x20 | tagNumber ) )
		{
			throw new Asn1Exception( "Not a constructed [" + tagClass + " " + tagNumber + "] value" );
		}
		return new Asn1( bytes, 0, bytes.length ).getContents();
	}

	/**
	 * Reads a SEQUENCE.
	 *
	 * @param bytes the DER encoding of the SEQUENCE
	 * @return an Asn1 that walks the elements of the SEQUENCE
	 */
	public static Asn1 readSequence( byte[] bytes ) throws Asn1Exception
	{
		return readImplicitSequence( bytes, 0, 16 );
	}
}
