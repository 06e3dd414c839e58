// Stand-in for the AIR runtime's Java API (the runtime is the host program that loads the extension):
// only the members that the extension calls.
package com.adobe.fre;

/** A value passed between the app and the extension. */
public class FREObject
{
	private final Object value;

	private FREObject(Object value)
	{
		this.value = value;
	}

	public static FREObject newObject(int value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value)
	{
		return new FREObject(value);
	}

	public static FREObject newObject(String value)
	{
		return new FREObject(value);
	}

	public String getAsString()
	{
		return as(String.class);
	}

	public int getAsInt()
	{
		return as(Integer.class);
	}

	public boolean getAsBool()
	{
		return as(Boolean.class);
	}

	/** A getter of another type than the value's throws, as the runtime's type mismatch does. */
	private <T> T as(Class<T> type)
	{
		// The AIR runtime reports a wrong type with the checked FRETypeMismatchException; this
		// stub throws IllegalStateException instead.
		if (!type.isInstance(value))
			throw new IllegalStateException("Type mismatch: " + value + " is not a " + type.getSimpleName());
		return type.cast(value);
	}
}
