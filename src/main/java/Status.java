/**
 * The status that Device.showAlert shows.
 */
public class Status
{
	public static String text;
}
