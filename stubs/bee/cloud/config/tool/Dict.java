// Stand-in for the bee framework's dictionaries: loaded from the settings under "dict", name -> {value: name}.
package bee.cloud.config.tool;

import bee.cloud.config.BConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Dict {
	private static final Map<String, Dict> dicts = new ConcurrentHashMap<>();
	private final List<Item> items = new ArrayList<>();

	public static void init() {
		BConfig.getNode("dict").fields().forEachRemaining(d -> {
			Dict dict = new Dict();
			d.getValue().fields().forEachRemaining(i -> dict.items.add(new Item(i.getKey(), i.getValue().asText())));
			dicts.put(d.getKey(), dict);
		});
	}

	public static Dict get(String name) {
		return dicts.get(name);
	}

	public List<Item> getItems() {
		return items;
	}

	public static class Item {
		private final String value;
		private final String name;

		public Item(String value, String name) {
			this.value = value;
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public String getName() {
			return name;
		}
	}
}
