/*
 * Bulk-loads entity data into Elasticsearch. getClient parses a group string such as "x:1" and
 * returns the client at that position in a list built lazily from EsConfig. save turns each
 * document map into an index request whose id is the primary-key field's value, and sends them all
 * in one bulk call. saveIndex converts property descriptions into FieldInfo mappings and hands
 * index creation to IEsService, while getDateTypeField reads the same descriptions to list date
 * and timestamp property names.
 */
package bee.cloud.service.esearch.service.impl;

import bee.cloud.service.esearch.config.EsConfig;
import bee.cloud.service.esearch.container.FieldInfo;
import bee.cloud.service.esearch.container.IndexContainer;
import bee.cloud.service.esearch.container.InitData;
import bee.cloud.service.esearch.service.IEsInitDataService;
import bee.cloud.service.esearch.service.IEsService;
import bee.cloud.service.esearch.util.Constant;
import bee.cloud.service.esearch.util.EsEnumUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class EsInitDataServiceImpl implements IEsInitDataService {

    @Autowired
    private IEsService esService;

    /**
     * Shared client cache that is replaced as a whole list, never appended to; volatile so the
     * unlocked checks in getClient see a list published inside the lock.
     */
    private volatile List<RestHighLevelClient> clientList = null;


    @Autowired
    private EsConfig esConfig;

    /**
     * 创建es 的链接客户端
     */
    @Override
    public RestHighLevelClient getClient(String group) {
        if(group == null || "".equals(group)){
            throw new RuntimeException("es分组为空【group】");
        }
        String groupStr = group;
        // Only the part before the first ';' counts, so "es:2;es:5" selects position 2.
        if(group.contains(";")){
            String[] str = group.split(";");
            groupStr = str[0];
        }
        // The number after ':' is the list position; a group without ':' fails with
        // ArrayIndexOutOfBoundsException and a non-numeric one with NumberFormatException.
        String[] split = groupStr.split(":");
        Integer value = Integer.valueOf(split[1]);
        // Double-checked rebuild: the list is refetched only when missing or too short for the
        // position, and the inner check stops threads queued on the JVM-wide class lock from
        // rebuilding again.
        if (clientList == null || clientList.size() <= value) {
            synchronized (RestHighLevelClient.class) {
                if (clientList == null || clientList.size() <= value) {
                    clientList = esConfig.restHighLevelClient();
                }
            }
        }
        if (clientList == null) {
            throw new RuntimeException("es客户端创建连接失败");
        }

        // A fresh list can still be too short, e.g. two clients configured and position 2
        // requested.
        if(clientList.size() <= value){
            throw new RuntimeException("创建的es客户端中没有指定索引下的客户端");
        }
        return clientList.get(value);
    }


    /**
     * 批量保存文档
     *
     * @param index           索引名
     * @param primaryKeyField 作为主键字段
     * @param initData        实体类信息
     */
    @Override
    public BulkResponse save(String index, String primaryKeyField, InitData initData) throws IOException, ParseException {
        BulkRequest bulkRequest = new BulkRequest();
        if (primaryKeyField == null || "".equals(primaryKeyField)) {
            throw new RuntimeException("必须要指定主键字段【primaryKeyField】");
        }

        List<Map<String, Object>> docList = initData.getDocList();
        docList.forEach((d) -> {
            if (!d.containsKey(primaryKeyField)) {
                throw new RuntimeException(new StringBuilder("指定的主键字段在文档中找不到【primaryKeyField='").append(primaryKeyField).append("'】").toString());
            }
            // The value is cast, so a non-String key such as a Long fails with ClassCastException
            // rather than being converted.
            String primaryValue = (String) d.get(primaryKeyField);
            if (primaryValue == null || "".equals(primaryValue)) {
                throw new RuntimeException(new StringBuilder("指定的主键字段在文档中的值为空【primaryKeyField='").append(primaryKeyField).append("'】").toString());
            }
            // Using the key value as the id makes re-saving a document overwrite the stored one
            // instead of adding a duplicate.
            IndexRequest indexRequest = new IndexRequest(index).id(primaryValue).source(d);
            bulkRequest.add(indexRequest);
        });
        // One request carries the whole list; failures of individual documents are reported inside
        // the BulkResponse rather than thrown.
        return getClient(initData.getEsGroup()).bulk(bulkRequest, RequestOptions.DEFAULT);
    }

    @Override
    public void saveIndex(InitData initData) throws IOException {
        List<Map<String, Object>> tableProperties = initData.getTableProperties();
        if (tableProperties == null || tableProperties.size() < 1) {
            throw new RuntimeException("需要指定实体类属性信息");
        }

        String index = initData.getIndex();
        String esGroup = initData.getEsGroup();
        List<FieldInfo> list = new ArrayList<>();
        for (Map<String, Object> tableProperty : tableProperties) {
            FieldInfo fieldInfo = new FieldInfo();
            String dateType = "";
            for (Iterator<Map.Entry<String, Object>> iterator = tableProperty.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> next = iterator.next();
                String k = next.getKey();
                Object v = next.getValue();
                // Only the name and type keys are read; other keys are ignored, and a description
                // lacking one of them leaves that FieldInfo property unset.
                if (Constant.FIELD_NAME_KEY.equals(k)) {
                    if (v == null || "".equals(v)) {
                        throw new RuntimeException("字段名称为空");
                    }
                    fieldInfo.setFieldName((String) v);
                } else if (Constant.FIELD_TYPE_KEY.equals(k)) {
                    if (v == null || "".equals(v)) {
                        throw new RuntimeException("字段类型为空");
                    }
                    String propertyType = matchType((String) v);
                    // Text fields get Constant.ANALYZER so they are analysed when indexed; other
                    // types keep no analyzer.
                    if ("text".equals(propertyType)) {
                        fieldInfo.setAnalyzer(Constant.ANALYZER);
                    }
                    fieldInfo.setFieldType(propertyType);
                }

            }
            list.add(fieldInfo);
        }

        IndexContainer indexContainer = new IndexContainer();
        indexContainer.setIndex(index);
        indexContainer.setEsGroup(esGroup);
        indexContainer.setIndexInfo(list);
        // Passes null for the settings container, so only the field mappings built above are
        // supplied.
        esService.saveIndex(indexContainer, null);
    }

    private String matchType(String objPropertyType) {
        // The type is upper-cased before lookup, so "string" and "String" resolve the same way; a
        // null result from the enum means no match.
        String esFieldType = EsEnumUtil.Field_Type.getEsFieldType(objPropertyType.toUpperCase());
        if (esFieldType == null) {
            throw new RuntimeException("创建索引时,没有匹配到属性类型");
        }
        return esFieldType;
    }

    @Override
    public List<String> getDateTypeField(InitData initData) {
        // A property is included when its type is "date" or "timestamp" in any letter case, e.g.
        // {name: created, type: TimeStamp} adds "created"; descriptions without a name key are
        // skipped.
        List<String> list = new ArrayList<>();
        List<Map<String, Object>> tableProperties = initData.getTableProperties();
        for (Map<String, Object> tableProperty : tableProperties) {
            String name = null;
            boolean b = false;
            for (Iterator<Map.Entry<String, Object>> iterator = tableProperty.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, Object> next = iterator.next();
                String key = next.getKey();
                // String.valueOf turns a null value into "null", so a null type never matches and
                // a null name is added as "null".
                String value = String.valueOf(next.getValue());
                if (Constant.FIELD_NAME_KEY.equals(key)) {
                    name = value;
                } else if (Constant.FIELD_TYPE_KEY.equals(key)) {
                    if ("date".equals(value.toLowerCase()) || "timestamp".equals(value.toLowerCase())) {
                        b = true;
                    }
                }
            }
            if (b) {
                if (name != null) {
                    list.add(name);
                }
            }
        }
        return list;
    }


}
