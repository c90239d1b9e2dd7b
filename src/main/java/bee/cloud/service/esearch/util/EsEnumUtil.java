/*
 * Maps an upper-case type name to an Elasticsearch field type string through the single enum
 * constant Field_Type.
 */
package bee.cloud.service.esearch.util;

public enum EsEnumUtil
{
    Field_Type;

    /**
     * Matching is exact and case-sensitive, so "Integer" yields null. A null argument throws
     * NullPointerException, as any switch on a String does.
     */
    public String getEsFieldType(String type)
    {
        switch (type)
        {
            case "INTEGER":{
                return "integer";
            }
            case "FLOAT":{
                return "float";
            }
            case "LONG":{
                return "long";
            }
            case "DOUBLE":{
                return "double";
            }
            case "DATE":{
                return "date";
            }
            // CHARACTER becomes "text", the full-text field type.
            case "CHARACTER":{
                return "text";
            }
            case "BOOLEAN":{
                return "boolean";
            }
            case "JSON":{
                return "object";
            }
            // Every time-unit name becomes "long", so these values are stored as numbers, not as
            // "date".
            case "TIME": return "long";
            case "YEAR": return "long";
            case "QUARTER": return "long";
            case "MONTH": return "long";
            case "WEEK": return "long";
            case "DAY": return "long";
            case "TIMESTAMP": return "long";
        }
        return null;
    }
}
