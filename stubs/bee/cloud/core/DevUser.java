// Stand-in for the bee framework's developers: those the settings list under "developer" ({key, role}).
package bee.cloud.core;

import bee.cloud.config.BConfig;

import com.fasterxml.jackson.databind.JsonNode;

import org.springframework.stereotype.Component;

public class DevUser {
	private int role;

	/** 该cookie值对应的开发者，没有则为null */
	public static DevUser from(String key) {
		if (key == null) {
			return null;
		}
		for (JsonNode node : BConfig.getNode("developer")) {
			if (key.equals(node.path("key").asText())) {
				DevUser du = new DevUser();
				du.role = node.path("role").asInt();
				return du;
			}
		}
		return null;
	}

	public int getRole() {
		return role;
	}

	/** Stand-in for the framework's sign-in check: it knows no sign-in, so it never decides (null). */
	@Component
	public static class Filter {
		public Boolean checkApi(Bee.Resreq resreq) {
			return null;
		}
	}
}
