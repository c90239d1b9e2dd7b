/*
 * After a DELETE, UPDATE or INSERT on a path matching the annotation, forwards the affected data
 * to the BeeMQ queue under group and topic "search" with tag "elasticsearch". go dispatches on the
 * operator's function: inserts and updates re-query the table and send each returned row as JSON,
 * while deletes send only the primary-key text. Every path returns false.
 */
package bee.cloud.service.work;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.After;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.SqlMap;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.util.Result;
import bee.cloud.ri.mq.BeeMQ;
import bee.cloud.ri.mq.DataBody;
import bee.cloud.ri.mq.DataBodys;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@BWork(
    path = "search=*", 
    func = {QEnum.Func.DELETE, QEnum.Func.UPDATE, QEnum.Func.INSERT})
public class ElasticsearchAfter implements After{

    @Autowired(required = false)
    private BeeMQ mq;

    public boolean go(Result result, RequestParam params){
        // The queue bean is optional, so without one the hook does nothing.
        if(mq == null) return false;
        SqlMap.Operator operator = result.getOperator();
        if(QEnum.Func.INSERT.equals(operator.getFunc())) return write(result, params);
        if(QEnum.Func.DELETE.equals(operator.getFunc())) return delete(result, params);
        if(QEnum.Func.UPDATE.equals(operator.getFunc())) return write(result, params);
        return false;
    }

    private boolean write(Result result, RequestParam params){
        SqlMap.Operator operator = result.getOperator();
        RequestParam nparams = params.cloneNew();
        // The clone's primary-key parameter takes the request's "create_id" value, so the query
        // below selects rows by that id.
        nparams.put(operator.getQTable().pk.name, params.asText("create_id"));
        VSql vsql = operator.getQTable().build(QEnum.Func.QUERY, nparams);
        List<?> tbs = operator.getSqlexe().query(vsql);
        DataBodys bodys = new DataBodys();
        bodys.setGroupId("search"); bodys.setTopic("search"); bodys.setTag("elasticsearch");
        // A null or empty result still sends an empty DataBodys below.
        if(tbs!=null && tbs.size()>0)
            tbs.forEach(tb->{
                JsonNode json = ((CBase)tb).toJson();
                ((ObjectNode) json.get("@define")).put("func", operator.getFunc().name());
                bodys.addBody(json.toString().getBytes());
            });
        mq.send(bodys);
        return false;
    }
    
    private boolean delete(Result result, RequestParam params){
        String pks = params.asText(result.getOperator().getQTable().pk.name);
        // A missing or empty key sends nothing.
        if(Format.isEmpty(pks)) return false;
        DataBody body = new DataBody();
        body.setGroupId("search"); body.setTopic("search"); body.setTag("elasticsearch");
        // A key value of "42" gives the body "delete:42".
        body.setBody(new StringBuilder("delete:").append(pks).toString().getBytes());
        mq.send(body);
        return false;
    }
    
}
