/*
 * Builds an in-memory XLSX workbook with one sheet, made of a header row of titles sorted by
 * ascending order and then one row per record. Callers create it, call export once per page of
 * data, then call done once; done writes the workbook to the stream and closes the workbook.
 */
package bee.cloud.service.work;

import bee.cloud.engine.db.core.CBase;
import bee.cloud.service.bean.ExportTitle;
import bee.cloud.service.bean.ExportTitle.Title;
import bee.tool.Tool;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExportXls {
	/**
	 * A title with this name gets the running row number instead of a record value.
	 */
	public static final String SERIAL = "serial";
	/**
	 * Counts data rows across all export calls and doubles as the sheet row index, with row 0 as
	 * the header. A second page of 50 rows after the first 50 starts at row 51.
	 */
	private int serial = 0;
	private ExportTitle exportTitle;
	private List<Title> titles;

	private OutputStream out;
	private XSSFWorkbook workbook = new XSSFWorkbook();
	private XSSFSheet sheet = workbook.createSheet();
	private XSSFRow row;

	public ExportXls(ExportTitle exportTitle, OutputStream out) {
		this.exportTitle = exportTitle;
		this.out = out;
		titles = exportTitle.getTitles();
		// Sorts ascending by order, so orders 2, 0, 1 are placed as columns 1, 2, 0.
		Collections.sort(titles, new Comparator<Title>() {

			@Override
			public int compare(Title o1, Title o2) {
				return o1.getOrder() - o2.getOrder();
			}
		});
		initHeader();
	}

	private void initHeader() {
		row = sheet.createRow(0);
		int i = 0;
		for (Title title : titles) {
			row.createCell(i++).setCellValue(title.getTitle());
		}
	}

	public <T extends CBase> void export(List<T> list) {
		for (T t : list) {
			int i = 0;
			serial++;
			row = sheet.createRow(serial);
			for (Title title : titles) {
				if (SERIAL.equals(title.getName())) {
					row.createCell(i++).setCellValue(serial);
					continue;
				}
				Object tmp = t.get(title.getName());
				// A null value leaves an empty cell; any other value is turned into text through
				// Tool.Format.format.
				String value = tmp == null ? "" : Tool.Format.format(tmp, null).toString();

				// When the title has a tuomin setting, the text is passed through Tool.tuomin with
				// that setting.
				if (Tool.Format.noEmpty(title.getTuomin())) {
					value = Tool.tuomin(value, title.getTuomin());
				}

				row.createCell(i++).setCellValue(value);
			}
		}
	}

	public void done() {
		try {
			workbook.write(out);
			Tool.Log.info("数据导出完成");
		} catch (IOException e) {
			Tool.Log.error(e);
		} finally {
			IOUtils.closeQuietly(workbook);
		}
	}
}
