// Stand-in for the bee framework's MD5 helper: only the members this module calls.
package bee.tool.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import bee.tool.err.BeeException;

public class MD5 {

	/** UTF-8 字节的 MD5，小写十六进制 */
	public static String encode(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : d) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new BeeException(e);
		}
	}
}
