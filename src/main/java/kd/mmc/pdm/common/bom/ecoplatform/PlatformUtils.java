/*
 * Static helpers for the engineering change platform, with no state of their own. Most turn
 * loosely typed map values (numbers, numeric text, blanks, null) into Long, BigDecimal, int, Date
 * or boolean, each with a fixed result for missing values. Others check for null or empty values,
 * compare dates and strings, build "_" keys, shift dates, and join operation errors or exception
 * text. The rest parse Set.toString() text back into sets, turn a saved filter rule JSON into one
 * QFilter, deep-copy a DynamicObject with its entry rows, and read a page's stop flag from its
 * page cache.
 */
package kd.mmc.pdm.common.bom.ecoplatform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

/**
 * 工程变更平台公共方法
 */
public class PlatformUtils {

    /**
     * 取Map中的Long值：数字或数字文本，空值返回null
     */
    public static Long getLongValue(Map<String, Object> dataMap, String key) {
        // Blank text counts as missing; a Number is truncated, so 12.9 gives 12, while text such
        // as "12.5" or "abc" throws NumberFormatException from Long.valueOf.
        Object value = dataMap == null ? null : dataMap.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    /**
     * Long为空或0
     */
    public static boolean isNullLong(Long value) {
        // Zero counts as empty, so an ID of 0 is treated the same as no ID.
        return value == null || value == 0L;
    }

    /**
     * 字符串为空：null、空串或空白（空值在库中存为一个空格）
     */
    public static boolean isNullString(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * List为空或无元素
     */
    public static boolean isNullList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Set为空或无元素
     */
    public static boolean isNullSet(Set<?> set) {
        return set == null || set.isEmpty();
    }

    /**
     * 组合键：各值的文本以"_"连接，null记为空串
     */
    public static String getUnionString(Object... values) {
        StringBuilder sb = new StringBuilder();
        // Example: getUnionString(1, null, "a") gives "1__a"; with no arguments the result is "".
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append('_');
            }
            sb.append(values[i] == null ? "" : values[i].toString());
        }
        return sb.toString();
    }

    /**
     * 日期加天数，空日期返回null
     */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 日期加秒数，空日期返回null
     */
    public static Date addSecond(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    /**
     * Calendar.add carries into larger fields, so Jan 31 plus one day gives Feb 1 and a negative
     * amount moves back; the default time zone is used.
     */
    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 两个日期是否不同，null只与null相同
     */
    public static boolean isDiffDate(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            // With at least one null this compares references: two nulls are the same (false), one
            // null is different (true).
            return date1 != date2;
        }
        // Compares epoch milliseconds, so two Date objects for the same instant are not different
        // even if they are different objects.
        return date1.getTime() != date2.getTime();
    }

    /**
     * 两个字符串是否不同，null视为空串
     */
    public static boolean isDiffString(String value1, String value2) {
        // null and "" count as equal; case and surrounding spaces still matter, so "a" and "a "
        // differ.
        return !(value1 == null ? "" : value1).equals(value2 == null ? "" : value2);
    }

    /**
     * 操作结果的错误信息：各条以";"连接，无错误返回""
     */
    public static String getErrorMsg(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        if (result == null || result.getAllErrorOrValidateInfo() == null) {
            return "";
        }
        // Example: messages "a" and "b" give "a;b"; no separator before the first message.
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(info.getMessage());
        }
        return sb.toString();
    }

    /**
     * 对象不在列表中时加入
     */
    public static <T> void addList(List<T> list, T value) {
        // contains uses equals and scans the whole list, so each call costs one pass; the list
        // must not be null.
        if (!list.contains(value)) {
            list.add(value);
        }
    }

    /**
     * 取Map中的字符串值：无此键或空值返回""
     */
    public static String getStringValue(Map<String, Object> dataMap, String key) {
        Object value = dataMap == null ? null : dataMap.get(key);
        // Any non-null value goes through String.valueOf, so 12 gives "12" and an empty string
        // stays "".
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * 取Map中的布尔值：Boolean，或文本"true"/"1"；空值为false
     */
    public static boolean getBooleanValue(Map<String, Object> dataMap, String key) {
        Object value = dataMap == null ? null : dataMap.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Non-Boolean values are compared as trimmed text: "TRUE" and " 1 " give true; "yes", "0"
        // and the Integer 2 give false; the Integer 1 gives true through its text "1".
        String text = value == null ? "" : value.toString().trim();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 取Map中的日期值：日期、毫秒数或日期文本，空值返回null
     */
    public static Date getDateValue(Map<String, Object> dataMap, String key) {
        Object value = dataMap == null ? null : dataMap.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // fastjson's TypeUtils.castToDate accepts Date values, numbers as epoch milliseconds and
        // date text; text it cannot parse throws.
        return TypeUtils.castToDate(value);
    }

    /**
     * 取Map中的数值：数字或数字文本，空值返回null
     */
    public static BigDecimal getBigDecimalValue(Map<String, Object> dataMap, String key) {
        Object value = dataMap == null ? null : dataMap.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        // The value is built from its text, so "1.50" keeps scale 2 and a Double 0.1 becomes
        // exactly 0.1 rather than its binary value.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    /**
     * DataSet为空或无数据（不移动游标）
     */
    public static boolean isNullDataSet(DataSet dataSet) {
        return dataSet == null || dataSet.isEmpty();
    }

    /**
     * 异常的简要文本：异常类名及消息
     */
    public static String getSimpleExceptionString(Throwable e) {
        String message = e.getMessage();
        // Example: an IllegalStateException with message "x" gives
        // "java.lang.IllegalStateException: x"; a blank message gives the class name alone.
        return message == null || message.trim().isEmpty() ? e.getClass().getName()
            : e.getClass().getName() + ": " + message;
    }

    /**
     * 解析Set.toString()的文本（"[1, 2]"）为Long集合；null、空串、"[]"返回空集合
     */
    public static Set<Long> ParseStringToLongSet(String value) {
        Set<Long> result = new HashSet<>(16);
        for (String item : ParseStringToSet(value)) {
            // Each element is trimmed before conversion; any non-numeric element throws
            // NumberFormatException and the whole call fails.
            result.add(Long.valueOf(item.trim()));
        }
        return result;
    }

    /**
     * 解析Set.toString()的文本（"[a, b]"）为字符串集合，元素以", "分隔；null、空串、"[]"返回空集合
     */
    public static Set<String> ParseStringToSet(String value) {
        Set<String> result = new HashSet<>(16);
        if (value == null || value.trim().isEmpty()) {
            return result;
        }
        String text = value.trim();
        // The brackets are removed only when both are present, so "1, 2" without brackets is still
        // split.
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1);
        }
        if (text.isEmpty()) {
            return result;
        }
        // The split is on ", " exactly: "[1,2]" yields the single element "1,2", and repeated
        // elements collapse into one.
        result.addAll(Arrays.asList(text.split(", ")));
        return result;
    }

    /**
     * 取Map中的整数值：数字或数字文本，空值返回0
     */
    public static int getIntValue(Map<String, Object> dataMap, String key) {
        BigDecimal value = getBigDecimalValue(dataMap, key);
        // intValue drops the fraction, so "3.9" gives 3; values beyond int range keep only their
        // low 32 bits.
        return value == null ? 0 : value.intValue();
    }

    /**
     * 取Map中的主键列表：值为List时返回该List本身（调用方可在其上追加），其他集合转为新List，空值返回null
     */
    @SuppressWarnings("unchecked")
    public static List<Object> getPkIdsFromMap(Map<String, Object> dataMap, String key) {
        Object value = dataMap == null ? null : dataMap.get(key);
        if (value instanceof List) {
            return (List<Object>) value;
        }
        // A Set or other Collection is copied into a new ArrayList; a single value such as a Long
        // or a String is not a collection and gives null.
        return value instanceof Collection ? new ArrayList<Object>((Collection<Object>) value) : null;
    }

    /**
     * 页面是否已请求中止：页面缓存中stop为true
     */
    public static boolean isStop(String pageId) {
        // Only the exact cached text "true" means stop; an absent key or any other value means the
        // work continues.
        return "true".equals(new PageCache(pageId).get("stop"));
    }

    /**
     * 过滤规则保存的条件转为QFilter：条件为JSON数组[{"field":属性路径,"op":比较符,"value":值或值数组}]，各条件为并且关系；
     * 无条件时不过滤(id != 0)
     *
     * @param filterRuleTag 过滤规则的条件
     * @param entityNumber 条件所属实体
     */
    public static QFilter getQFilter(String filterRuleTag, String entityNumber) {
        JSONArray conditions = JSONArray.parseArray(filterRuleTag);
        QFilter qFilter = null;
        // Example:
        // [{"field":"billno","op":"=","value":"A"},{"field":"id","op":"!=","value":[1,2]}] gives
        // one filter for billno and a second for id, joined onto the first.
        for (int i = 0; i < conditions.size(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            Object value = condition.get("value");
            QFilter filter = new QFilter(condition.getString("field"), condition.getString("op"),
                value instanceof JSONArray ? new ArrayList<Object>((JSONArray) value) : value);
            if (qFilter == null) {
                qFilter = filter;
            } else {
                // The first filter built is the one returned, so each later condition must be
                // attached to it and not to a new filter.
                qFilter.and(filter);
            }
        }
        // An empty condition array gives id != 0, which keeps every row with a non-zero ID.
        return qFilter == null ? new QFilter("id", "!=", 0L) : qFilter;
    }

    /**
     * 复制对象：同类型的新对象，各属性（含主键）取源对象的值，分录行逐行复制
     */
    public static DynamicObject copyDynamicObject(DynamicObject srcDy) {
        // The copy has the same type and primary key as the source, so it refers to the same
        // record.
        DynamicObject newDy = new DynamicObject(srcDy.getDynamicObjectType());
        for (IDataEntityProperty property : srcDy.getDynamicObjectType().getProperties()) {
            Object value = srcDy.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                // Entry collections are filled through the new object's own collection, calling
                // this method for each row so nested entries are copied to any depth.
                DynamicObjectCollection rows = newDy.getDynamicObjectCollection(property.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(copyDynamicObject(row));
                }
            } else {
                newDy.set(property.getName(), value);
            }
        }
        return newDy;
    }

    /**
     * 异常的堆栈文本
     */
    public static String getExceptionString(Throwable e) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the full trace, including each cause chain, into the in-memory
        // writer.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
