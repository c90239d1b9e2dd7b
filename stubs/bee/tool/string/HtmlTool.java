// Stand-in for the bee framework's web resource compressor: only the members this module calls.
package bee.tool.string;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bee.tool.err.BeeException;

/**
 * 把 from 目录下的 html/htm/js/css 去注释、去空白后写到 to 目录的相同相对路径，其它文件原样复制。
 */
public class HtmlTool {

	private static final Pattern HTML_COMMENT = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
	private static final Pattern BLOCK = Pattern.compile("(<(script|style)\\b[^>]*>)(.*?)(</\\2\\s*>)",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final File from;
	private final File to;

	private HtmlTool(File from, File to) {
		this.from = from;
		this.to = to;
	}

	public static HtmlTool instace(File from, File to) {
		return new HtmlTool(from, to);
	}

	/** @param filter null 表示全部文件，否则只处理以该后缀结尾的文件 */
	public void compress(Object filter) {
		walk(from, to, filter == null ? null : filter.toString());
	}

	private void walk(File src, File dest, String suffix) {
		if (src.isDirectory()) {
			File[] files = src.listFiles();
			if (files != null) {
				for (File f : files) {
					walk(f, new File(dest, f.getName()), suffix);
				}
			}
			return;
		}
		if (!src.isFile() || (suffix != null && !src.getName().endsWith(suffix))) {
			return;
		}
		try {
			dest.getParentFile().mkdirs();
			String name = src.getName().toLowerCase();
			if (name.endsWith(".js") || name.endsWith(".css")) {
				write(dest, trimLines(stripCode(read(src), name.endsWith(".js"))));
			} else if (name.endsWith(".html") || name.endsWith(".htm")) {
				write(dest, trimLines(stripHtml(read(src))));
			} else {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void write(File f, String text) throws IOException {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** 去掉 html 注释，并压缩 script/style 块中的代码注释 */
	private static String stripHtml(String html) {
		html = HTML_COMMENT.matcher(html).replaceAll("");
		Matcher m = BLOCK.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			boolean js = "script".equalsIgnoreCase(m.group(2));
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + stripCode(m.group(3), js) + m.group(4)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** 去掉块注释；js 时也去掉 // 行注释（字符串内及 http:// 这类 URL 除外） */
	private static String stripCode(String s, boolean js) {
		StringBuilder sb = new StringBuilder(s.length());
		char quote = 0;
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			char next = i + 1 < n ? s.charAt(i + 1) : 0;
			if (quote != 0) {
				sb.append(c);
				if (c == '\\' && next != 0) {
					sb.append(next);
					i++;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'' || (js && c == '`')) {
				quote = c;
				sb.append(c);
			} else if (c == '/' && next == '*') {
				int end = s.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 1;
			} else if (js && c == '/' && next == '/' && (i == 0 || s.charAt(i - 1) != ':')) {
				while (i + 1 < n && s.charAt(i + 1) != '\n') {
					i++;
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** 去掉行首尾空白与空行 */
	private static String trimLines(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (String line : s.split("\r?\n|\r")) {
			line = line.trim();
			if (!line.isEmpty()) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}
}
