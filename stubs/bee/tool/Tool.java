// Stand-in for the bee framework's Tool facade: only the members this module calls.
package bee.tool;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import bee.tool.err.BeeException;

/**
 * 常用工具集合。
 */
public class Tool {

	/** 按规则脱敏："a,b" 保留前 a 位与后 b 位，中间每个字符换成 '*'；太短时原样返回 */
	public static String tuomin(String value, String rule) {
		if (value == null || Format.isEmpty(rule)) {
			return value;
		}
		String[] ab = rule.split(",");
		int a = Integer.parseInt(ab[0].trim());
		int b = ab.length > 1 ? Integer.parseInt(ab[1].trim()) : 0;
		int len = value.length();
		if (a < 0 || b < 0 || len <= a + b) {
			return value;
		}
		StringBuilder sb = new StringBuilder(len).append(value, 0, a);
		for (int i = a; i < len - b; i++) {
			sb.append('*');
		}
		return sb.append(value, len - b, len).toString();
	}

	public static boolean noEmpty(Object o) {
		return Format.noEmpty(o);
	}

	/** slf4j 日志，{} 占位；msg 为异常时带堆栈 */
	public static class Log {
		private static final Logger LOG = LoggerFactory.getLogger(Tool.class);

		public static void info(Object msg, Object... args) {
			if (msg instanceof Throwable) {
				LOG.info(msg.toString(), (Throwable) msg);
			} else {
				LOG.info(String.valueOf(msg), args);
			}
		}

		public static void warn(Object msg, Object... args) {
			if (msg instanceof Throwable) {
				LOG.warn(msg.toString(), (Throwable) msg);
			} else {
				LOG.warn(String.valueOf(msg), args);
			}
		}

		public static void error(Object msg, Object... args) {
			if (msg instanceof Throwable) {
				LOG.error(msg.toString(), (Throwable) msg);
			} else {
				LOG.error(String.valueOf(msg), args);
			}
		}
	}

	/** 以 Tool.Format.xxx 访问 bee.tool.string.Format 的静态方法 */
	public static class Format extends bee.tool.string.Format {
	}

	public static class Json {
		private static final ObjectMapper MAPPER = new ObjectMapper()
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		public static String toString(Object o) {
			return objToJsonString(o);
		}

		public static String objToJsonString(Object o) {
			try {
				return MAPPER.writeValueAsString(o);
			} catch (JsonProcessingException e) {
				throw new BeeException(e);
			}
		}

		/** 忽略未知属性 */
		public static <T> T readValue(String json, Class<T> type) {
			try {
				return MAPPER.readValue(json, type);
			} catch (JsonProcessingException e) {
				throw new BeeException(e);
			}
		}
	}

	public static class Value {
		/** 第一个非空的值，都为空时返回 null */
		@SafeVarargs
		public static <T> T toSingle(T... values) {
			if (values != null) {
				for (T v : values) {
					if (Format.noEmpty(v)) {
						return v;
					}
				}
			}
			return null;
		}
	}

	/**
	 * 可逆的 id 加密（stand-in 使用固定密钥）。
	 * encryptLong：AES/ECB/NoPadding 加密 [id 8 字节 | 校验 8 字节]，后接密文的 8 字节 HMAC 标签，共 48 位小写十六进制。
	 * encrypt：以 token 的 MD5 为密钥 AES/ECB/PKCS5Padding 加密，前缀 "L"。
	 */
	public static class Security {
		private static final byte[] KEY = "bee.stand-in.key".getBytes(StandardCharsets.UTF_8);
		private static final byte[] MAC_KEY = "bee.stand-in.mac".getBytes(StandardCharsets.UTF_8);
		private static final long CHECK = 0x5be3c0de5be3c0deL;

		public static String encryptLong(long id) {
			byte[] block = new byte[16];
			putLong(block, 0, id);
			putLong(block, 8, id ^ CHECK);
			byte[] out = new byte[24];
			System.arraycopy(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", KEY, block), 0, out, 0, 16);
			System.arraycopy(tag(out), 0, out, 16, 8);
			return hex(out);
		}

		/** 接受 48 位形式与 "O" + 48 位的路径形式；长度或校验不对时抛 BeeException(800001) */
		public static long decryptLong(String s) {
			if (s != null && s.startsWith("O")) {
				s = s.substring(1);
			}
			byte[] in = s == null || s.length() != 48 ? null : unhex(s);
			if (in == null || !MessageDigest.isEqual(tag(in), Arrays.copyOfRange(in, 16, 24))) {
				throw new BeeException(800001);
			}
			byte[] block = aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", KEY, Arrays.copyOf(in, 16));
			long id = getLong(block, 0);
			if ((id ^ CHECK) != getLong(block, 8)) {
				throw new BeeException(800001);
			}
			return id;
		}

		public static String encrypt(String value, String token) {
			if (value == null || token == null) {
				throw new BeeException("encrypt needs a value and a token");
			}
			return "L" + hex(aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", tokenKey(token),
					value.getBytes(StandardCharsets.UTF_8)));
		}

		/** 不以 L 开头、token 为空或解密失败时返回 null */
		public static String decrypt(String s, String token) {
			if (s == null || token == null || !s.startsWith("L")) {
				return null;
			}
			byte[] in = unhex(s.substring(1));
			if (in == null || in.length == 0 || in.length % 16 != 0) {
				return null;
			}
			try {
				return new String(aes(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", tokenKey(token), in),
						StandardCharsets.UTF_8);
			} catch (BeeException e) {
				return null;
			}
		}

		private static byte[] tokenKey(String token) {
			try {
				return MessageDigest.getInstance("MD5").digest(token.getBytes(StandardCharsets.UTF_8));
			} catch (GeneralSecurityException e) {
				throw new BeeException(e);
			}
		}

		private static byte[] aes(int mode, String transformation, byte[] key, byte[] data) {
			try {
				Cipher c = Cipher.getInstance(transformation);
				c.init(mode, new SecretKeySpec(key, "AES"));
				return c.doFinal(data);
			} catch (GeneralSecurityException e) {
				throw new BeeException(e);
			}
		}

		/** 前 16 字节密文的 HMAC-SHA256 前 8 字节 */
		private static byte[] tag(byte[] data) {
			try {
				Mac mac = Mac.getInstance("HmacSHA256");
				mac.init(new SecretKeySpec(MAC_KEY, "HmacSHA256"));
				mac.update(data, 0, 16);
				return Arrays.copyOf(mac.doFinal(), 8);
			} catch (GeneralSecurityException e) {
				throw new BeeException(e);
			}
		}

		private static void putLong(byte[] b, int off, long v) {
			for (int i = 7; i >= 0; i--, v >>>= 8) {
				b[off + i] = (byte) v;
			}
		}

		private static long getLong(byte[] b, int off) {
			long v = 0;
			for (int i = 0; i < 8; i++) {
				v = (v << 8) | (b[off + i] & 0xff);
			}
			return v;
		}

		private static String hex(byte[] b) {
			StringBuilder sb = new StringBuilder(b.length * 2);
			for (byte x : b) {
				sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
			}
			return sb.toString();
		}

		/** 只接受小写十六进制；其它返回 null */
		private static byte[] unhex(String s) {
			if (s.length() % 2 != 0) {
				return null;
			}
			byte[] b = new byte[s.length() / 2];
			for (int i = 0; i < b.length; i++) {
				int hi = digit(s.charAt(2 * i)), lo = digit(s.charAt(2 * i + 1));
				if (hi < 0 || lo < 0) {
					return null;
				}
				b[i] = (byte) (hi << 4 | lo);
			}
			return b;
		}

		private static int digit(char c) {
			return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : -1;
		}
	}
}
