/*
 * Holds shared string and number settings for the search service: keys for result parameters and
 * query options, defaults for indexes, and the markup used for highlighting.
 */
package bee.cloud.service.esearch.util;

/**
 * 常量
 * 
 */
public class Constant
{
    /**
     * Keys for entries in a result parameter map; the group key has the same value, "group", as
     * GROUP_KEY below.
     */
    public static String RESULT_PARAMETER_GROUP = "group";
    public static String RESULT_PARAMETER_PKNAME = "pkname";
    public static String RESULT_PARAMETER_CONFIG = "config";
    public static String RESULT_PARAMETER_URI = "path";
    public static String RESULT_PARAMETER_REQUEST_TYPE = "func";
    public static String RESULT_PARAMETER_DATA = "data";

    /**
     * Names of query options such as paging, sorting and highlighting; "q" selects a multi-field
     * query and "_id" an id query.
     */
    public static String PAGE_NO_KEY = "pageno";
    public static String PAGE_SIZE_KEY = "pagesize";
    public static String SORT_KEY = "sort";
    public static String HIGHLIGHT_KEY = "highlight";
    public static String CONNECT_MODE_KEY = "connectMode";
    public static String GROUP_KEY = "group";
    public static String MULTI_FIELD_QUERY = "q";
    public static String IDS_QUERY = "_id";
    public static String FIELD_NAME_KEY = "name";
    public static String FIELD_TYPE_KEY = "type";

    /**
     * Index defaults: one shard, one replica, and the named analyzer.
     */
    public static Integer ES_NUMBER_OF_SHARDS = 1;
    public static Integer ES_NUMBER_OF_REPLICAS = 1;
    public static String ANALYZER = "ik_max_word";
    public static String INDEX_RECORD_TABLE = "index_record_table";
    public static String INDEX_RECORD_TABLE_DEFAULT_GROUP = "nipplat:1";
    /**
     * Integer.MAX_VALUE is 2147483647, the largest int, so a timeout set from it is effectively
     * unbounded.
     */
    public static Integer TIME_OUT = Integer.MAX_VALUE;
    public static String CONNECT_MODE = "&";
    public static String _SCORE = "_score";
    public static String SORT_DESC = "DESC";
    public static String SORT_ASC = "ASC";

    /**
     * HTML placed before and after highlighted text, so matches show in red.
     */
    public static String HIGH_LIGHT_PRE_TAGS = "<font color='red'>";
    public static String HIGH_LIGHT_POST_TAGS = "</font>";
    public static Boolean HIGH_LIGHT_FIELD_MATCH = false;
}
