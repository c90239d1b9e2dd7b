/*
 * Holds an export's file name and its column titles in the order addTitle was called; each Title
 * carries a field name, header text, sort order and masking rule.
 */
package bee.cloud.service.bean;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 导出文件名及各列的标题
 */
@Data
public class ExportTitle {
	private String fileName;
	/**
	 * Starts as an empty list, so addTitle works on a new instance without calling the setter
	 * first.
	 */
	private List<Title> titles = new ArrayList<>();

	public void addTitle(Title title) {
		titles.add(title);
	}

	@Data
	public static class Title {
		/** 字段名 */
		private String name;
		/** 列标题 */
		private String title;
		/** 列顺序，小的在前 */
		private int order;
		/** 脱敏规则 */
		private String tuomin;
	}
}
