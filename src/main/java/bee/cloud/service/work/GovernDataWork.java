/*
 * Rewrites every row of a table's encrypted fields and fields filled from other fields, page by
 * page, in a background job per table uri. The job tracks its progress in a local State and in a
 * shared cache hash, so other nodes can see it and steer it. start creates the State and then, on
 * a new thread, the Job, which counts the rows and re-saves them 1000 at a time. cancel only sets
 * state 2, and the paging loop stops after its current page. The cache's publish channel and the
 * timer-driven go() carry state changes to the node that owns the job, which resumes on state 1.
 */
package bee.cloud.service.work;

import bee.cloud.cache.Cache;
import bee.cloud.cache.Cache.Msg;
import bee.cloud.cache.Cache.RMessageListener;
import bee.cloud.cache.CacheManage;
import bee.cloud.config.BConfig;
import bee.cloud.core.Bee;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum.Func;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.QTable.QField;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.util.Result;
import bee.cloud.ri.mq.IM;
import bee.cloud.ri.mq.IM.Body;
import bee.tool.Tool;
import bee.tool.Tool.Format;
import bee.tool.Tool.Json;
import bee.tool.Tool.Log;
import bee.tool.task.Listener;
import bee.tool.timer.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

@Service
public class GovernDataWork extends Task implements GovernData {
	/**
	 * Set once by initCache. start and cancel call initCache, so it is null until one of them has
	 * run, and go() and Job depend on that.
	 */
	private static Cache cache;
	/**
	 * Keyed by table uri. start puts the states entry before the thread adds the job, so a uri can
	 * briefly have a state without a job. Both entries are dropped on completion or failure.
	 */
	private static final Map<String, Job> jobs = new ConcurrentHashMap<>();
	private static final Map<String, State> states = new ConcurrentHashMap<>();
	protected static IM im = Bee.getBean(IM.class);
	/**
	 * For uri "user" this gives "govern_data:user", a hash holding startTime, endTime, info, num,
	 * total, state and curSortFieldValue.
	 */
	private final static String CACHE_KEY = "govern_data:{uri}";

	/**
	 * Subscribes only when cache is still null, on the channel named after this class. Messages
	 * for a uri this node does not hold are ignored.
	 */
	private void initCache() {
		if (cache == null) {
			cache = CacheManage.getCache();
			cache.subscriber(new RMessageListener() {
				@Override
				public void onMessage(Msg message) {
					State state = Json.readValue(message.getBody().toString(), State.class);
					State local = states.get(state.getUri());
					if (local == null) {
						return;
					}
					Job job = jobs.get(state.getUri());
					// State 2 only sets the flag. The running loop checks it after each page and
					// stops there. A job whose thread has not started yet picks the state up itself.
					if (state.getState() == 2) {
						local.setState(2);
					} else if (state.getState() == 1) {
						local.setState(1);
						if (job != null) {
							job.updateDatas(null);
						}
					}
				}
			}, GovernDataWork.class.getName());
		}
	}

	@Override
	public synchronized State start(QTable qtable) {
		initCache();
		// This node already runs or paused this job. A paused job is resumed in the background and
		// keeps its progress; one whose thread has not started yet just runs on.
		if (states.containsKey(qtable.uri)) {
			State state = states.get(qtable.uri);
			if (state.getState() == 2) {
				Job job = jobs.get(qtable.uri);
				state.setState(1);
				if (job != null) {
					Tool.BThread.go(new Listener() {
						@Override
						public void go(Object obj) {
							job.updateDatas(null);
						}
					});
				}
			}
			return state;
		}
		// Found only in the cache means another node owns it. Writing state 1 and publishing lets
		// the owner's listener resume it.
		State state = getGovernData(qtable.uri);
		if (state != null) {
			if (state.getState() == 2) {
				state.setState(1);
				String cacheKey = getCacheKey(qtable.uri);
				cache.hset(cacheKey, "state", "1");
				Msg msg = new Msg();
				msg.setChannel(GovernDataWork.class.getName());
				msg.setBody(state);
				cache.publish(msg);
			}
			return state;
		}
		// The visitor id and request params are read on the calling thread. The job copies the
		// request's root node into its own query params.
		String userId = Bee.getVisitor().getId();
		state = new State(qtable.uri);
		state.setStartTime(new Date(System.currentTimeMillis()));
		state.setState(0);
		state.setInfo("准备中……");
		Log.info("数据治理准备中……，{}", qtable.uri);
		states.put(qtable.uri, state);
		RequestParam param = Bee.getRequestParam();
		Tool.BThread.go(new Listener() {
			@Override
			public void go(Object obj) {
				// The Job constructor reads the states entry put above, so that put must come
				// first.
				Job job = new Job(qtable);
				job.param.putAll(param.getRootNode());
				job.setUserId(userId);
				jobs.put(qtable.uri, job);
				job.go();
			}
		});
		return state;
	}

	@Override
	public State cancel(QTable qtable) {
		initCache();
		State state = states.get(qtable.uri);
		if (state != null) {
			state.setState(2);
			state.setInfo("暂停");
			String cacheKey = getCacheKey(qtable.uri);
			cache.hset(cacheKey, "state", "2");
			cache.hset(cacheKey, "info", "暂停");
			Log.info("数据治理暂停，{}", qtable.uri);
			return state;
		}
		// Known only from the cache: the pause is written and also published, because the running
		// loop lives on another node.
		state = getGovernData(qtable.uri);
		if (state != null) {
			state.setState(2);
			state.setInfo("暂停");
			String cacheKey = getCacheKey(qtable.uri);
			cache.hset(cacheKey, "state", "2");
			cache.hset(cacheKey, "info", "暂停");
			Log.info("数据治理暂停，{}", qtable.uri);
			Msg msg = new Msg();
			msg.setChannel(GovernDataWork.class.getName());
			msg.setBody(state);
			cache.publish(msg);
		}
		return state;
	}

	private String getCacheKey(String uri) {
		return CACHE_KEY.replace("{uri}", uri);
	}

	/**
	 * Rebuilds a State from the cache hash. A missing or empty hash gives null, which callers
	 * treat as no job anywhere, for example after the hash expired.
	 */
	private State getGovernData(String uri) {
		String cacheKey = CACHE_KEY.replace("{uri}", uri);
		Map<String, String> map = cache.hgetAll(cacheKey);
		if (map == null || map.isEmpty()) {
			return null;
		}
		State state = new State(uri);
		if (map.containsKey("startTime")) {
			state.setStartTime(new Date(Tool.Format.strToLong(map.get("startTime"))));
		}
		if (map.containsKey("endTime")) {
			state.setEndTime(new Date(Tool.Format.strToLong(map.get("endTime"))));
		}
		state.setInfo(map.get("info"));
		state.setNum(Tool.Format.strToInt(map.get("num")));
		state.setTotal(Tool.Format.strToLong(map.get("total")));
		state.setState(Tool.Format.strToInt(map.get("state")));
		return state;
	}

	@Override
	protected void go() {
		for (Entry<String, Job> e : jobs.entrySet()) {
			String key = e.getKey();
			Job job = e.getValue();
			State state = getGovernData(key);
			if (state != null && state.getState() != job.state.getState()) {
				job.state.setState(state.getState());
				if (state.getState() == 1) {
					job.updateDatas(null);
				}
			}
		}
	}

	private static class Job {
		private GovernData.State state;
		private final String cacheKey;
		/**
		 * The default of 7 days makes the hash expire after 7*24*60*60 = 604800 seconds.
		 */
		private final int saveDay;
		private final QTable qtable;
		private List<String> headers = new ArrayList<>();
		/**
		 * num counts rows processed so far, and total comes from the COUNT query.
		 */
		private int num = 0;
		private long total = 0;
		private Sql sql = null;
		private String userId;
		private Body msg = new Body();
		private QField sortField;
		private RequestParam param = new RequestParam();
		/**
		 * Next page to fetch. It is incremented at fetch time, so a resumed job continues with the
		 * page after the last one fetched.
		 */
		private int pageno = 1;
		private Set<String> findFields = new HashSet<>();
		private Set<String> updateFields = new HashSet<>();
		private final static int pagesize = 1000;

		private Job(QTable qtable) {
			this.qtable = qtable;
			state = states.get(qtable.uri);
			cacheKey = CACHE_KEY.replace("{uri}", this.qtable.uri);
			saveDay = BConfig.asInt("govern_data.save_day", 7);
			msg.setFrom("SYSTEM").setKeyword(this.qtable.uri);
			sortField = findSortField();
			sql = Bee.getSql();
			param.put("pagesize", pagesize);
			msg.setContent(state);
			findFields();
		}

		/**
		 * Encrypted fields are read and rewritten. For a befrom field the source field is read and
		 * the derived field is marked for update. The pk and the sort field are always fetched.
		 */
		private void findFields() {
			Map<String, QField> fields = qtable.getFields();
			for (Entry<String, QField> e : fields.entrySet()) {
				String key = e.getKey();
				QField field = e.getValue();
				if (field.encrypt != null) {
					findFields.add(key);
					updateFields.add(key);
				} else if (field.befrom != null) {
					findFields.add(field.befrom.getField().name);
					updateFields.add(key);
				}
			}
			findFields.add(qtable.pk().name);
			if (sortField != null) {
				findFields.add(sortField.name);
			}
		}

		/**
		 * The first datetime field defaulting to "now" wins at once. Otherwise the last datetime
		 * field defaulting to "time" is used, and otherwise the pk.
		 */
		private QField findSortField() {
			QField field = qtable.pk();
			Map<String, QField> fields = qtable.getFields();
			for (QField qfield : fields.values()) {
				if (qfield.qtype.isDatetime() && "now".equals(qfield.defval)) {
					return qfield;
				} else if (qfield.qtype.isDatetime() && "time".equals(qfield.defval)) {
					field = qfield;
				}
			}
			return field;
		}

		public void setUserId(String userId) {
			this.userId = userId;
			msg.setTo(this.userId);
		}

		private List<CBase> getDatas(int pageno) {
			param.put("pageno", pageno);
			param.put("fields", Format.setToStr(findFields));
			VSql vsql = qtable.build(Func.QUERY, param);
			return sql.query(vsql);
		}

		/**
		 * A null list means fetch the next page. After each full page the method fetches the
		 * following page, sleeps one second and calls itself. With 2500 rows, pages of 1000, 1000
		 * and 500 arrive, and the short third page ends the job. With 2000 rows, page 3 comes back
		 * empty and the branch below ends it.
		 */
		private void updateDatas(List<CBase> list) {
			if (list == null) {
				list = getDatas(pageno++);
			}
			if (list.isEmpty()) {
				state.setState(3);
				state.setEndTime(new Date(System.currentTimeMillis()));
				state.setInfo("治理数据完成");
				cache.hset(cacheKey, "state", "3");
				cache.hset(cacheKey, "info", "治理数据完成");
				cache.hset(cacheKey, "endTime", System.currentTimeMillis() + "");
				Log.info("治理数据中{}/{}……，{}", num, total, qtable.uri);
				Log.info("========完成数据治理{}，用时{}ms===========", total,
						System.currentTimeMillis() - state.getStartTime().getTime());
				if (im != null) {
					im.send(msg);
				}
				jobs.remove(qtable.uri);
				states.remove(qtable.uri);
				return;
			}
			num += list.size();
			state.setNum(num);
			// A pause asked for while this page was fetched is kept and honoured after the page.
			if (state.getState() != 2) {
				state.setState(1);
				state.setInfo("治理数据中……");
				cache.hset(cacheKey, "state", "1");
				cache.hset(cacheKey, "info", "治理数据中……");
			}
			Log.info("治理数据中{}/{}……，{}", num, total, qtable.uri);
			cache.hset(cacheKey, "num", num + "");
			if (im != null) {
				im.send(msg);
			}
			for (CBase cb : list) {
				try {
					if (sortField != null) {
						cb.update("-" + sortField.name);
					} else {
						cb.update();
					}
				} catch (Exception e) {
					Log.error(e.getMessage());
					Log.error("error data:{}", cb);
				}
			}
			// One commit per page.
			sql.commit();
			CBase cbase = list.get(list.size() - 1);
			// Datetime values are stored as epoch milliseconds in text form.
			String sortFieldValue = sortField.qtype.isDatetime() ? cbase.getValueByLong(sortField.name) + ""
					: cbase.getValueByString(sortField.name);
			cache.hset(cacheKey, "curSortFieldValue", sortFieldValue);
			// A page shorter than 1000 rows is the last one, so no further query is made.
			if (list.size() < pagesize) {
				state.setState(3);
				state.setEndTime(new Date(System.currentTimeMillis()));
				state.setInfo("治理数据完成");
				cache.hset(cacheKey, "state", "3");
				cache.hset(cacheKey, "info", "治理数据完成");
				cache.hset(cacheKey, "endTime", System.currentTimeMillis() + "");
				Log.info("治理数据完成{}/{}……，{}", num, total, qtable.uri);
				Log.info("========完成治理数据{}，用时{}ms===========", total,
						System.currentTimeMillis() - state.getStartTime().getTime());
				if (im != null) {
					im.send(msg);
				}
				jobs.remove(qtable.uri);
				states.remove(qtable.uri);
				return;
			}
			// Pausing records the last sort value and returns, ending this thread. pageno already
			// points at the next page for a resume.
			if (state.getState() == 2) {
				cache.hset(cacheKey, "state", "2");
				cache.hset(cacheKey, "info", "暂停");
				cache.hset(cacheKey, sortField.name,
						list.get(list.size() - 1).getValueByString(sortField.name) + "");
				Log.info("数据治理暂停，{}", qtable.uri);
				return;
			}
			// The next page is read before the one-second sleep between pages.
			List<CBase> datas = getDatas(pageno++);
			Tool.sleep(1000);
			updateDatas(datas);
		}

		/**
		 * Writes the initial hash and its expiry, notifies the user, counts the rows and then
		 * starts the paging loop.
		 */
		private void go() {
			try {
				Map<String, String> map = new HashMap<>();
				map.put("id", qtable.uri);
				map.put("tid", Thread.currentThread().getId() + "");
				map.put("startTime", state.getStartTime().getTime() + "");
				map.put("info", "正在解析准备数据中！");
				Log.info("正在解析准备数据中！{}", qtable.uri);
				cache.hset(cacheKey, map);
				cache.expire(cacheKey, saveDay * 24 * 60 * 60);
				if (im != null) {
					msg.setContent(state);
					im.send(msg);
				}
				// Set before both COUNT and the page queries, so every page is built with the same
				// ordering.
				if (sortField != null) {
					param.put("orderby", sortField.name);
				}
				VSql vsql = qtable.build(Func.COUNT, param);
				Result result = sql.execute(vsql);
				total = (long) result.get();
				state.setTotal(total);
				Log.info("========开始治理数据，总数：{}===========", total);
				cache.hset(cacheKey, "total", total + "");
				updateDatas(null);
				Log.info("========完成治理数据{}，用时{}ms===========", total,
						System.currentTimeMillis() - state.getStartTime().getTime());
			} catch (RuntimeException e) {
				// A failed query or count ends the job, so a later start can run it again.
				jobs.remove(qtable.uri);
				states.remove(qtable.uri);
				throw e;
			} finally {
				headers.clear();
			}
		}
	}
}
