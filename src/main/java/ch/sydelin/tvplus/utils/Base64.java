package ch.sydelin.tvplus.utils;

/**
 * Standard Base64 (RFC 2045 alphabet); line breaks in the input are skipped.
 */
public class Base64 {

	public static byte[] decode(String data) {
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
