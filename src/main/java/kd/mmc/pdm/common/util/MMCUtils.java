package kd.mmc.pdm.common.util;

import java.util.ArrayList;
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
        return parseToList(dataSet);
    }

    /**
     * DataSet转Set：每行一个Map，相同的行只留一个
     */
    public static Set<Map<String, Object>> parseToSet(DataSet dataSet) {
        return new HashSet<Map<String, Object>>(parseToList(dataSet));
    }

    /**
     * List转DataSet：按RowMeta字段顺序取Map的值
     */
    public static DataSet parseToDataSet(Object algoKey, List<Map<String, Object>> dataList, RowMeta rowMeta) {
        String key = algoKey instanceof Class ? ((Class<?>) algoKey).getName() : algoKey.getClass().getName();
        DataSetBuilder builder = Algo.create(key).createDataSetBuilder(rowMeta);
        String[] names = rowMeta.getFieldNames();
        for (Map<String, Object> map : dataList) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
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
        return Boolean.getBoolean("mmc.pdm.newwsmode");
    }

    /**
     * Map浅复制
     */
    public static Map<String, Object> mapCopy(Map<String, Object> dataMap) {
        return new HashMap<String, Object>(dataMap);
    }
}
