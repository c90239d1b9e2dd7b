/*
 * Declares the Elasticsearch bulk-loading contract: pick a client by group string, create an index
 * from entity property descriptions, find date-typed properties and bulk-index documents under a
 * chosen key field.
 */
package bee.cloud.service.esearch.service;

import bee.cloud.service.esearch.container.InitData;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.stereotype.Component;

@Component
public interface IEsInitDataService {


    /**
     * 获取es 的链接客户端
     */
    RestHighLevelClient getClient(String group);

    /**
     * 批量保存文档
     *
     * @param index           索引名
     * @param primaryKeyField 作为主键字段
     * @param initData        实体类信息
     */
    BulkResponse save(String index, String primaryKeyField,InitData initData) throws IOException, ParseException;


    /**
     * Builds and creates the index mapping from the property list held in initData.
     */
    void saveIndex(InitData initData) throws IOException;

    /**
     * 获取时间类型属性
     */
    List<String> getDateTypeField(InitData initData);
}
