package components.common.mail.store;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * Helpers for mail addresses.
 */
public class MailUtils
{
	/** true when the mail address of the address equals the given address (ignoring case and personal name) */
	public static boolean addressEquals(Address address, String mailAddress)
	{
		// Other address kinds compare by their text form. A null address text or mailAddress gives
		// false rather than an exception.
		String a = address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString();
		return a != null && mailAddress != null && a.trim().equalsIgnoreCase(mailAddress.trim());
	}
}
