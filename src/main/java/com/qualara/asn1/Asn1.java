package com.qualara.asn1;

import java.util.Arrays;

/**
 * Walks the elements inside one constructed DER value, one element at a time.
 */
public class Asn1
{
	private final byte[] bytes;
	private final int end;
	private int pos;

	Asn1( byte[] bytes, int start, int end )
	{
		this.bytes = bytes;
		this.pos = start;
		this.end = end;
	}

	/**
	 * @return true while elements are left
	 */
	public boolean hasNext()
	{
		return pos < end;
	}

	/**
	 * Moves to the next element that carries the given tag, passing over the
	 * elements before it; stays where it is when there is none.
	 *
	 * @return true if such an element was found
	 */
	public boolean nextTag( int tagClass, int tagNumber ) throws Asn1Exception
	{
		for ( int at = pos; at < end; at = header( at )[1] )
		{
			if ( ( bytes[at] & 0xc0 ) == tagClass && ( bytes[at] & 0x1f ) == tagNumber )
			{
				pos = at;
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads an OBJECT IDENTIFIER.
	 *
	 * @return the dotted form, such as 1.2.840.113554.1.2.2
	 */
	public String getOid() throws Asn1Exception
	{
		byte[] oid = read( 0x06 );
		StringBuilder dotted = new StringBuilder();
		long arc = 0;
		for ( int i = 0; i < oid.length; i++ )
		{
			arc = ( arc << 7 ) | ( oid[i] & 0x7f );
			if ( ( oid[i] & 0x80 ) == 0 )
			{
				if ( dotted.length() == 0 )
				{
					int first = (int)Math.min( arc / 40, 2 );
					dotted.append( first ).append( '.' ).append( arc - 40 * first );
				}
				else
				{
					dotted.append( '.' ).append( arc );
				}
				arc = 0;
			}
		}
		if ( dotted.length() == 0 || arc != 0 )
		{
			throw new Asn1Exception( "Malformed OBJECT IDENTIFIER" );
		}
		return dotted.toString();
	}

	/**
	 * Reads the SEQUENCE inside the context-specific element [tagNumber].
	 */
	public Asn1 getSequence( int tagNumber ) throws Asn1Exception
	{
		return Asn1Decoder.readSequence( getDEREncoding( tagNumber ) );
	}

	/**
	 * Reads the context-specific element [tagNumber].
	 *
	 * @return the DER encoding of the value inside it
	 */
	public byte[] getDEREncoding( int tagNumber ) throws Asn1Exception
	{
		return read( 0xa0 | tagNumber );
	}

	/**
	 * Reads the OCTET STRING inside the context-specific element [tagNumber].
	 */
	public byte[] getOctetString( int tagNumber ) throws Asn1Exception
	{
		byte[] inner = getDEREncoding( tagNumber );
		return new Asn1( inner, 0, inner.length ).read( 0x04 );
	}

	Asn1 getContents() throws Asn1Exception
	{
		int[] element = header( pos );
		return new Asn1( bytes, element[0], element[1] );
	}

	private byte[] read( int tag ) throws Asn1Exception
	{
		if ( pos >= end || ( bytes[pos] & 0xff ) != tag )
		{
			throw new Asn1Exception( "Expected tag 0x" + Integer.toHexString( tag ) );
		}
		int[] element = header( pos );
		pos = element[1];
		return Arrays.copyOfRange( bytes, element[0], element[1] );
	}

	/**
	 * @return where the contents of the element at the given offset start and end
	 */
	private int[] header( int at ) throws Asn1Exception
	{
		if ( at + 2 > end || ( bytes[at] & 0x1f ) == 0x1f )
		{
			throw new Asn1Exception( "Truncated or unsupported tag at " + at );
		}
		int length = bytes[at + 1] & 0xff;
		int start = at + 2;
		if ( length > 0x80 && length <= 0x84 && start + ( length & 0x7f ) <= end )
		{
			int count = length & 0x7f;
			length = 0;
			while ( count-- > 0 )
			{
				length = ( length << 8 ) | ( bytes[start++] & 0xff );
			}
		}
		else if ( length >= 0x80 )
		{
			throw new Asn1Exception( "Truncated or not a DER length at " + at );
		}
		if ( length < 0 || length > end - start )
		{
			throw new Asn1Exception( "Truncated value at " + at );
		}
		return new int[] { start, start + length };
	}
}
