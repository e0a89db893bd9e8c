/*
 * Static helpers for manufacturing code. The largest group converts between DataSet rows and lists
 * of maps keyed by field name, in both directions. Null-tolerant getters read typed DynamicObject
 * and data model fields, each with a fixed result for a missing object. The rest read a JVM system
 * property and make a shallow map copy.
 */
package kd.mmc.pdm.common.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 制造公共方法
 */
public class MMCUtils {

    /**
     * DataSet转List：每行一个Map，key为RowMeta字段名
     */
    public static List<Map<String, Object>> parseToList(DataSet dataSet) {
        List<Map<String, Object>> retList = new ArrayList<Map<String, Object>>(16);
        String[] names = dataSet.getRowMeta().getFieldNames();
        // hasNext/next consume the DataSet, so after this call it has no rows left to read and the
        // caller cannot iterate it again.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Map<String, Object> map = new HashMap<String, Object>(names.length);
            for (int i = 0; i < names.length; i++) {
                map.put(names[i], row.get(i));
            }
            retList.add(map);
        }
        return retList;
    }

    /**
     * DataSet转List（非同步读取，读完即消费）：每行一个Map，key为RowMeta字段名
     */
    public static List<Map<String, Object>> parseNonSyncronizedToList(DataSet dataSet) {
        // Same conversion as parseToList; the DataSet is read to its end here as well.
        return parseToList(dataSet);
    }

    /**
     * DataSet转Set：每行一个Map，相同的行只留一个
     */
    public static Set<Map<String, Object>> parseToSet(DataSet dataSet) {
        // Maps compare by all their entries, so two rows equal in every field become one element;
        // the Set has no order.
        return new HashSet<Map<String, Object>>(parseToList(dataSet));
    }

    /**
     * List转DataSet：按RowMeta字段顺序取Map的值
     */
    public static DataSet parseToDataSet(Object algoKey, List<Map<String, Object>> dataList, RowMeta rowMeta) {
        // A Class key gives its own name; any other object gives its runtime class name, so
        // passing this from an instance keys the Algo by that instance's class.
        String key = algoKey instanceof Class ? ((Class<?>) algoKey).getName() : algoKey.getClass().getName();
        DataSetBuilder builder = Algo.create(key).createDataSetBuilder(rowMeta);
        String[] names = rowMeta.getFieldNames();
        for (Map<String, Object> map : dataList) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                // A field missing from a map appends null for it, and map keys that are not in the
                // RowMeta are ignored.
                values[i] = map.get(names[i]);
            }
            builder.append(values);
        }
        return builder.build();
    }

    /**
     * 是否新工作站模式（系统参数 mmc.pdm.newwsmode）
     */
    public static boolean isNewWsMode() {
        // Boolean.getBoolean reads a JVM system property and is true only when its value is "true"
        // in any case; an unset property gives false.
        return Boolean.getBoolean("mmc.pdm.newwsmode");
    }

    /**
     * Map浅复制
     */
    public static Map<String, Object> mapCopy(Map<String, Object> dataMap) {
        // Only the map is new: values such as lists are shared, so changing them shows up in both
        // maps.
        return new HashMap<String, Object>(dataMap);
    }

    /**
     * 取模型字段（分录行）的字符串值，空值返回""
     */
    public static String getDataModelStringData(IDataModel dataModel, String fieldName, int rowIndex) {
        Object value = dataModel.getValue(fieldName, rowIndex);
        return value == null ? "" : value.toString();
    }

    /**
     * 取DynamicObject的基础资料字段，对象为空返回null
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject dataObj, String fieldName) {
        return dataObj == null ? null : dataObj.getDynamicObject(fieldName);
    }

    /**
     * 取DynamicObject的字符串字段，对象或值为空返回""
     */
    public static String getDynamicObjectStringData(DynamicObject dataObj, String fieldName) {
        return getDynamicObjectStringData(dataObj, fieldName, "");
    }

    /**
     * 取DynamicObject的字符串字段，对象或值为空返回默认值
     */
    public static String getDynamicObjectStringData(DynamicObject dataObj, String fieldName, String defaultValue) {
        String value = dataObj == null ? null : dataObj.getString(fieldName);
        // An empty string is replaced by the default as well as null, e.g. "" with default "A"
        // gives "A".
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * 取DynamicObject的整数字段，对象为空返回0
     */
    public static int getDynamicObjectIntegerData(DynamicObject dataObj, String fieldName) {
        return dataObj == null ? 0 : dataObj.getInt(fieldName);
    }

    /**
     * 取DynamicObject的主键，对象为空返回0
     */
    public static Long getDynamicObjectPK(DynamicObject dataObj) {
        Object pk = dataObj == null ? null : dataObj.getPkValue();
        // The key must be a Number; a non-numeric key throws ClassCastException, and a null object
        // or key gives 0.
        return pk == null ? Long.valueOf(0L) : Long.valueOf(((Number) pk).longValue());
    }

    /**
     * 取DynamicObject的布尔字段，对象为空返回false
     */
    public static Boolean getDynamicObjectBooleanData(DynamicObject dataObj, String fieldName) {
        return dataObj == null ? Boolean.FALSE : Boolean.valueOf(dataObj.getBoolean(fieldName));
    }

    /**
     * 取DynamicObject的日期字段，对象为空返回null
     */
    public static Date getDynamicObjectDateData(DynamicObject dataObj, String fieldName) {
        return dataObj == null ? null : dataObj.getDate(fieldName);
    }
}
