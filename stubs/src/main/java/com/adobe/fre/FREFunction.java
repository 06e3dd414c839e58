// Stand-in for the AIR runtime's Java API (the runtime is the host program that loads the extension):
// only the members that the extension calls.
package com.adobe.fre;

/** A function that the app calls by the name its context gives it. */
public interface FREFunction
{
	FREObject call(FREContext context, FREObject[] args);
}
