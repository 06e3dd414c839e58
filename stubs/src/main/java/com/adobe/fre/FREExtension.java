// Stand-in for the AIR runtime's Java API (the runtime is the host program that loads the extension):
// only the members that the extension calls.
package com.adobe.fre;

/** What the runtime loads: it asks it for contexts. */
public interface FREExtension
{
	void initialize();

	FREContext createContext(String contextType);

	void dispose();
}
