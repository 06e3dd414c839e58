/*
 * Prints a fixed version string to standard output when run.
 */
package air.creatix.uarttest;

public class GetVersionCode {

	public GetVersionCode() {
	}
	
	public static void main(String[] args) {
		String vName  = "1.0.0";
		
		System.out.println(vName);
	}
}
