/*
 * Tests exporting a query result to an Excel sheet. ExportBefore prepares the request, the query
 * runs, and ExportAfter writes the workbook to a mock response. Each test registers a two-column
 * table under its own path. BusinessManage is cleared after each test because it holds the
 * response.
 */
package bee.cloud.service.work;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.SqlMap;
import bee.cloud.engine.util.Result;
import bee.cloud.service.bean.ExportTitle;
import java.io.ByteArrayInputStream;
import java.util.Map;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ExportTest {
	MockHttpServletResponse resp = new MockHttpServletResponse();

	@AfterEach
	void clear() {
		BusinessManage.inst().clear();
	}

	/**
	 * Rows r1 to rN with phone 1380000 followed by 1000 + i, so row 1 has 13800001001; the table
	 * is registered with QApi under path.
	 */
	QTable table(String path, int rows) {
		QTable t = new QTable("t_exp", "id", new QTable.QField("id", QEnum.QType.CHARACTER, "编号"),
				new QTable.QField("phone", QEnum.QType.CHARACTER, "电话"));
		for (int i = 1; i <= rows; i++)
			t.insert(Map.of("id", "r" + i, "phone", "1380000" + (1000 + i)));
		QApi.add(path, t, Map.of());
		return t;
	}

	// engine order: Before, query of the page, After
	boolean export(String path, QTable t, ExportTitle et) {
		// Page 3 is requested, yet the first test expects all 25 rows, so the rows exported do not
		// follow this page.
		RequestParam rp = new RequestParam().put("pageno", 3);
		Result r = new Result(new SqlMap.Operator(path, QEnum.Func.QUERY, rp));
		new ExportBefore().go(r, rp);
		// ExportAfter reads the rows from data; title is set only when one is given.
		r.put("data", r.getOperator().getSql().query(t.build(QEnum.Func.QUERY, rp)));
		if (et != null)
			r.put("title", et);
		// ExportAfter writes through the response registered here.
		BusinessManage.inst().setResponse(new Respond(resp, new MockHttpServletRequest()));
		return new ExportAfter().go(r, rp);
	}

	static ExportTitle.Title title(String name, String title, int order, String tuomin) {
		ExportTitle.Title t = new ExportTitle.Title();
		t.setName(name);
		t.setTitle(title);
		t.setOrder(order);
		t.setTuomin(tuomin);
		return t;
	}

	XSSFSheet sheet() throws Exception {
		return new XSSFWorkbook(new ByteArrayInputStream(resp.getContentAsByteArray())).getSheetAt(0);
	}

	/**
	 * Cell texts joined by |; numeric cells print as 1.0 and so on.
	 */
	static String row(Row row) {
		StringBuilder sb = new StringBuilder();
		row.forEach(c -> sb.append(c.toString()).append('|'));
		return sb.toString();
	}

	@Test
	void exportsEveryPageWithTitlesSerialAndMasking() throws Exception {
		ExportTitle et = new ExportTitle();
		et.setFileName("x.xls");
		// Masking 3,4 keeps the first 3 characters and stars the next 4: 13800001001 becomes
		// 138****1001.
		et.addTitle(title("phone", "电话", 2, "3,4"));
		// The titles are added out of order; orders 0, 1 and 2 put serial, id and phone in that
		// column order, and serial numbers the rows from 1.
		et.addTitle(title("serial", "序号", 0, null));
		et.addTitle(title("id", "编号", 1, null));
		assertThat(export("wt6/exp/@export", table("wt6/exp/@export", 25), et)).isTrue();
		assertThat(resp.getHeader("Content-Disposition")).isEqualTo("attachment; filename=\"x.xls\"");
		XSSFSheet s = sheet();
		// Row 0 is the header, so 25 data rows end at index 25.
		assertThat(s.getLastRowNum()).isEqualTo(25);
		assertThat(row(s.getRow(0))).isEqualTo("序号|编号|电话|");
		assertThat(row(s.getRow(1))).isEqualTo("1.0|r1|138****1001|");
		assertThat(row(s.getRow(25))).isEqualTo("25.0|r25|138****1025|");
	}

	@Test
	void withoutTitleEveryFieldAndTimeNameEmptyPageWritesNothing() throws Exception {
		assertThat(export("wt6/exp2/@export", table("wt6/exp2/@export", 2), null)).isTrue();
		// Without a title, the file is named by the current time, and every field becomes a column
		// under its own title, unmasked.
		assertThat(resp.getHeader("Content-Disposition"))
				.matches("attachment; filename=\"\\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.xls\"");
		XSSFSheet s = sheet();
		assertThat(row(s.getRow(0))).isEqualTo("编号|电话|");
		assertThat(row(s.getRow(2))).isEqualTo("r2|13800001002|");
		assertThat(s.getLastRowNum()).isEqualTo(2);

		// A fresh response, since export writes to whatever resp holds when it runs.
		resp = new MockHttpServletResponse();
		// For a page with no rows, After returns false and writes neither body nor headers.
		assertThat(export("wt6/exp3/@export", table("wt6/exp3/@export", 0), new ExportTitle())).isFalse();
		assertThat(resp.getContentAsByteArray()).isEmpty();
		assertThat(resp.getHeaderNames()).isEmpty();
	}
}
