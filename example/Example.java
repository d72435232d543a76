// An example of galvovo.SDK: connects to the camera whose IP is the argument and prints each plate result.
// java -cp target/classes example/Example.java 127.0.0.1
import galvovo.SDK;

public class Example {
	public static void main(String[] args) throws Exception {
		SDK sdk = new SDK();
		sdk.GALVOVO_Open(args[0], (ip, number, color, picdata, picOffset, picLen, closeupOffset, closeupLen,
			left, top, right, bottom, confidence, vehicleColor, plateType, direction, alarmType, r1, r2, r3, r4) ->
			System.out.println("plate " + number + " " + color + ", scene picture " + picLen + " bytes"));
		while (!sdk.GALVOVO_GetStatus()) {
			Thread.sleep(100);
		}
		System.out.println("connected to " + args[0] + ": " + sdk.GALVOVO_GetStatus() + " (Enter closes)");
		System.in.read();
		sdk.GALVOVO_Close();
	}
}
