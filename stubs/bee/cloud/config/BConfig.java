// Stand-in for the bee framework's settings: the tree of application.yml, read with Jackson YAML.
package bee.cloud.config;

import bee.tool.err.BeeException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BConfig {
	private static JsonNode root;

	/**
	 * 配置是否已加载：第一次读取配置时从类路径的application.yml加载
	 */
	public static boolean isInit() {
		return root != null;
	}

	private static synchronized JsonNode root() {
		if (root == null) {
			try (InputStream in = BConfig.class.getClassLoader().getResourceAsStream("application.yml")) {
				root = new ObjectMapper(new YAMLFactory()).readTree(in);
			} catch (IOException e) {
				throw new BeeException(e);
			}
		}
		return root;
	}

	/**
	 * @param path 以.分隔的配置路径，如 es.nipplat
	 */
	public static JsonNode getNode(String path) {
		JsonNode node = root();
		for (String key : path.split("\\.")) {
			node = node.path(key);
		}
		return node;
	}

	public static String asText(String path) {
		JsonNode node = getNode(path);
		return node.isValueNode() ? node.asText() : null;
	}

	public static boolean asBoolean(String path) {
		return getNode(path).asBoolean(false);
	}

	public static List<String> asList(String path) {
		List<String> list = new ArrayList<>();
		getNode(path).forEach(n -> list.add(n.asText()));
		return list;
	}

	public static class OutConst {
		/** 需加密传输的主键名，配置 out.encrypt_pk */
		public static boolean isEncryptPK(String name) {
			return asList("out.encrypt_pk").contains(name);
		}
	}
}
