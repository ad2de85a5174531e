/*
 * Serializable name/value bean for one SSO provider setting; its no-argument constructor and
 * get/set pairs let Axis's bean serializer build and read it.
 */
package com.qualara.security.schema;

/**
 * A name/value pair of an SSO provider's configuration.
 */
public class Property implements java.io.Serializable
{
	private String name;
	private String value;

	public Property()
	{
	}

	public Property( String name, String value )
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}
}
