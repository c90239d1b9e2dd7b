/*
 * Reindexes one business path into the search service, reading the database 1000 rows per page and
 * sending each non-empty page through EsFeignService.batch. update checks that the API has a
 * search attribute, then under a class-wide lock registers the path and starts a Repeat that
 * handles one page per go call. While a run is active, another call for the same path returns its
 * recorded count instead of starting a second run.
 */
package bee.cloud.service.work;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.HttpMethods;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.util.Result;
import bee.cloud.service.feign.EsFeignService;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.task.Repeat;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Service
@Component
public class SearchWork {

	@Autowired
	private EsFeignService service;

	/**
	 * Holds one entry per path with a running reindex; the value is the number of rows handled so
	 * far.
	 */
	private static final Map<String,Integer> record = new ConcurrentHashMap<>();

	/**
	 * 根据ES标签对业务全量更新
	 * @param path
	 * @param params
	 */
	public final int update(String path,RequestParam params) {
		HttpMethods.API api = QApi.getApi(path);
		if(api!=null && api.toMap().get("search")!=null) {
			synchronized (SearchWork.class) {
				if(record.containsKey(path)) {
					return record.get(path);
				}
				Repeat.Counter counter = new Repeat.Counter();
				final int pagesize = 1000;
				Repeat repeat = new Repeat(){
					@Override
					public boolean go() {
						try {
							int pageno = counter.serial();
							params.put("pageno",pageno).put("pagesize",pagesize);
							DBE.Param param = new DBE.Param(path,QEnum.Func.QUERY,params);
							VSql vsql = param.toVSql();
							List<?> list = DBE.queryBeans(param,true);
							if(list!=null && list.size()>0) {
								Result edata = new Result();
								edata.put("group",vsql.getAttrs().get("search"));
								edata.put("pkname",vsql.getPK());
								edata.put("config",param.getAPI().toMapInfo().get("params"));
								edata.put("path",path);
								edata.put("func",QEnum.Func.INSERT);
								edata.put("data", list);
								SearchWork.this.service.batch(edata);
							}
							int count = pageno*pagesize;
							// For a short page the unfilled slots are subtracted: pageno 3 with
							// 400 rows gives 3000-(1000-400)=2400.
							count = list.size()<pagesize?count-(pagesize-list.size()):count;
							record.put(path, count);
							// A full page leaves the entry in place for the next round; a short or
							// empty page ends the run and removes it.
							if(list!=null && list.size()>=pagesize) {
								return false;
							}
							record.remove(path);
							Tool.Log.info("任务数据处理完毕");
							return true;
						} catch (RuntimeException e) {
							// A failed page ends the run; dropping the entry lets the path be updated again.
							record.remove(path);
							throw e;
						}
					}
				};
				// The entry exists from the start, so a repeat before the first page is sent answers 0.
				record.put(path, 0);
				repeat.start();
				return 0;
			}
		}
		// Reached when the path has no API or its API lacks a search attribute.
		throw new BeeException("[%s]不支持ES，请配置对应ES后再试！",path);
	}
}
