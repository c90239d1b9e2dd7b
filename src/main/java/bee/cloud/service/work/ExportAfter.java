package bee.cloud.service.work;

import bee.cloud.config.tool.Dict;
import bee.cloud.config.tool.Dict.Item;
import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.After;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.QTable.QField;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.util.Result;
import bee.cloud.service.bean.ExportTitle;
import bee.cloud.service.bean.ExportTitle.Title;
import bee.tool.Tool;
import bee.tool.err.BeeException;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

@BWork(func = QEnum.Func.QUERY, path = "*/@export", order = Integer.MAX_VALUE)
public class ExportAfter implements After {

	@Override
	public boolean go(Result result, RequestParam params) {
		List<?> tables = result.getTables();
		// With no rows, nothing is written to the response and false is returned.
		if (tables == null || tables.isEmpty()) {
			Tool.Log.warn("无数据可导出！");
			return false;
		}
		QTable qTable = result.getOperator().getQTable();

		ExportTitle exportTitle = result.getBean(ExportTitle.class);
		if (exportTitle == null) {
			// Default file name is the current time, e.g. "2020-01-31 09-15-00.xls".
			exportTitle = new ExportTitle();
			exportTitle.setFileName(
					Tool.Format.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH-mm-ss") + ".xls");
			// One column per field in map iteration order, numbered 0, 1, 2 and so on, with the
			// field's title as the header.
			Map<String, QField> fields = qTable.getFields();
			int i = 0;
			for (Entry<String, QField> entry : fields.entrySet()) {
				Title title = new Title();
				title.setName(entry.getKey());
				title.setTitle(entry.getValue().title);
				title.setOrder(i++);
				exportTitle.addTitle(title);
			}
		}

		export(result, exportTitle);

		return true;
	}

	/**
	 * Advances pageno in the operator's own request params and re-runs the query, so successive
	 * calls fetch pages 2, 3, 4 and so on. A missing pageno counts as 1.
	 */
	private List<CBase> getNextPageData(Result result) {
		RequestParam rparam = result.getOperator().getRparam();
		int pageno = rparam.asInt("pageno", 1);
		rparam.put("pageno", pageno + 1);

		VSql vsql = result.getOperator().getQTable().build(QEnum.Func.QUERY, rparam);
		return result.getOperator().getSql().query(vsql);
	}

	private void export(Result result, ExportTitle exportTitle) {
		HttpServletResponse response = Bee.getResreq().getHttpServletResponse();
		String lastFileName = exportTitle.getFileName();
		response.setCharacterEncoding("UTF-8");
		response.setContentType("application/vnd.ms-excel;charset=UTF-8");

		try {
			// The file name is placed in the header quoted as-is.
			response.setHeader("Content-Disposition", "attachment; filename=\"" + lastFileName + "\"");
			ServletOutputStream out = response.getOutputStream();

			ExportXls ex = new ExportXls(exportTitle, out);
			List<CBase> list = result.getTables();
			ex.export(list);
			// Pages are appended to the same sheet until a page comes back null or empty.
			while ((list = getNextPageData(result)) != null && !list.isEmpty()) {
				ex.export(list);
			}
			// done() writes the whole workbook to the stream, so the stream is flushed and closed
			// only after it.
			ex.done();
			out.flush();
			out.close();
		} catch (Exception e) {
			throw new BeeException(e);
		}
	}

	/**
	 * Builds CSV text with a header line of titles, then one line per row. Every field, including
	 * the last, is followed by a comma, and lines end with CRLF. Titles are sorted by descending
	 * order, so orders 0, 1, 2 become columns 2, 1, 0.
	 */
	private StringBuilder exportCsv(Result result, ExportTitle exportTitle) {
		List<Title> titles = exportTitle.getTitles();
		Collections.sort(titles, new Comparator<Title>() {

			@Override
			public int compare(Title o1, Title o2) {
				return o2.getOrder() - o1.getOrder();
			}
		});

		StringBuilder sb = new StringBuilder();
		for (Title title : titles) {
			sb.append(title.getTitle().trim()).append(",");
		}
		sb.append("\r\n");
		QTable qTable = result.getOperator().getQTable();

		List<CBase> tables = result.getTables();
		for (CBase tb : tables) {
			for (Title title : titles) {
				Object value = tb.get(title.getName());
				if (value == null)
					value = "";
				// When the field has a dictionary, a value equal to an item's value is replaced by
				// that item's name. If several items match, the last one wins.
				QField field = qTable.getField(title.getName());
				if (field.dic != null) {
					Dict dict = Dict.get(field.dic);
					if (dict != null) {
						List<Item> items = dict.getItems();
						for (Item item : items) {
							if (item.getValue().equals(value.toString())) {
								value = item.getName();
							}
						}
					}
				}
				sb.append(value).append(",");
			}
			sb.append("\r\n");
		}
		return sb;
	}

}
