/*
 * Declares three entry points that turn request input or an SQL string into result rows, each
 * returned as a list of field-name-to-value maps.
 */
package bee.cloud.service.esearch.service;

import bee.cloud.core.db.RequestParam;
import bee.cloud.service.esearch.container.RequestParameter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface IRequestParsing {

    List<Map<String, Object>> matchingAttribute(RequestParam requestParam, RequestParameter requestParameter) throws IOException;

    List<Map<String, Object>> executeParsing(String sql) throws IOException;

    List<Map<String,Object>> executeParsing(RequestParameter requestParameter) throws IOException;
}
