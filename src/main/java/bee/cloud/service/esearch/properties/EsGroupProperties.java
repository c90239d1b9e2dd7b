/*
 * Holds the list of Elasticsearch connection settings under the "es" prefix. When none were set by
 * binding, the getter reads each element of the "es.nipplat" node once and keeps the result.
 */
package bee.cloud.service.esearch.properties;

import bee.cloud.config.BConfig;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "es") //prefix = "es" 读取es集群下所有节点
public class EsGroupProperties {

    //endpoints是es服务器地址列表,多个以逗号分隔
    private List<EsConnectProperties> nipplat;

    /**
     * Loaded only on the first call with a null list; later calls and any list given through the
     * setter are returned unchanged.
     */
    public List<EsConnectProperties> getNipplat() {
        if(nipplat == null) {
            //初始化集合
            nipplat = new ArrayList<>();
            //将配置文件转化为节点对象
            JsonNode node = BConfig.getNode("es.nipplat");
            node.forEach(item -> {
                EsConnectProperties ep = new EsConnectProperties();
                // Each element must supply endpoints, username and password keys; their text
                // values are copied as they are.
                ep.setEndpoints(item.get("endpoints").asText());
                ep.setUsername(item.get("username").asText());
                ep.setPassword(item.get("password").asText());
                nipplat.add(ep);
            });
        }
        return nipplat;
    }

    public void setNipplat(List<EsConnectProperties> nipplat) {
        this.nipplat = nipplat;
    }
}
