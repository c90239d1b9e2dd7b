/*
 * Declares the general Elasticsearch operations: document save, partial update, delete and query
 * driven by a ConditionContainer. It also covers index creation with an optional settings
 * container, lookup, deletion and info retrieval, driven by an IndexContainer or by an index name
 * and group string.
 */
package bee.cloud.service.esearch.service;

import bee.cloud.service.esearch.container.ConditionContainer;
import bee.cloud.service.esearch.container.IndexContainer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.support.master.AcknowledgedResponse;
import org.elasticsearch.client.RestHighLevelClient;

public interface IEsService {


    /**
     * 获取es 的链接客户端
     */
    RestHighLevelClient getClient(String esGroup);


    /**
     * 以某个key值为标识更新,原来数据由新数据覆盖
     */
    void saveDoc(ConditionContainer container) throws IOException;

    /**
     * 以某个key值为标识更新部分数据
     */
    void updateDoc(ConditionContainer container) throws IOException;


    /**
     * 删除文档
     */
    void deleteDoc(ConditionContainer container) throws IOException;


    /**
     * 根据参数获取索引的文档
     */
    List<Map<String, Object>> getDoc(ConditionContainer container) throws IOException;

    /**
     * 保存索引和自定义设置
     */
    void saveIndex(IndexContainer container,IndexContainer settingContainer) throws IOException;

    /**
     * Takes the index name and group directly rather than a container, and returns a Boolean
     * answer for that index.
     */
    Boolean getIndex(String index,String esGroup) throws IOException;


    /**
     * 删除索引
     */
    AcknowledgedResponse deleteIndex(IndexContainer container) throws IOException;


    /**
     * 获取index的信息
     */
    Map<String, Object> getIndexInfoDoc(String index, String esGroup) throws IOException;
}
