/*
 * Checks that GetVersionCode.main prints exactly "1.0.0" and a line separator, by pointing
 * System.out at a buffer and restoring the console in finally, even if main throws.
 */
package air.creatix.uarttest;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class GetVersionCodeTest
{
	@Test
	public void printsTheVersionOnALineOfItsOwn()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			GetVersionCode.main(new String[0]);
		}
		finally {
			System.setOut(console);
		}
		assertEquals("1.0.0" + System.lineSeparator(), out.toString());
	}
}
