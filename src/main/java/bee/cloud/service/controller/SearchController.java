/*
 * Exposes HTTP endpoints under /search. /init starts a full reindex of one business path through
 * SearchWork.update and writes the returned count to the response, passing along an optional
 * callback. /info lists the APIs of type SEARCH.
 */
package bee.cloud.service.controller;

import bee.cloud.engine.config.HttpMethods;
import bee.cloud.service.core.result.Results;
import bee.cloud.service.work.SearchWork;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ES查询
 */
@RestController
@ControllerAdvice
@RequestMapping("/search")
public class SearchController {

	@Autowired
	private SearchWork search;

	/**
	 * 全量更新指定业务数据
	 * @param response
	 * @param request
	 * @return void
	 */
	@GetMapping("/init")
	public void getMethods(HttpServletResponse response,HttpServletRequest request){
		HttpParam httpParam = new HttpParam(request);
		try {
			Results results = new Results();
			results.setResponse(response);
			results.setCallback(httpParam.getParam("callback"));
			String path = httpParam.getParam("_path");
			// The count is the progress recorded for a run already under way on this path, or 0
			// when this call starts the run; an unsupported path throws.
			int count = this.search.update(path,httpParam.getRParam());
			results.succeed(count).build();
		} catch (BeeException e) {
			// The request parameters are attached to the error before it is rethrown, so the
			// failure shows what was asked for.
			e.setOther(httpParam.getRParam());
			throw e;
		}
	}

	/**
	 * 查询支持ES服务的业务
	 * @param request
	 * @return Results
	 */
	@GetMapping("/info")
	public Results gets(HttpServletRequest request){
		Results results = new Results();
		// Without a usable c value, the default argument false is passed on to
		// HttpMethods.getApis.
		boolean c = Format.strToBoolean(request.getParameter("c"),false);
		List<Object> apis = HttpMethods.getApis(c, HttpMethods.AType.SEARCH);
		results.succeed(apis);
		return results;
	}
}
