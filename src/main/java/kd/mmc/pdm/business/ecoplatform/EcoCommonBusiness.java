/*
 * Shared helpers for engineering change platform services. They convert loosely typed interface
 * values (text, numbers, dates, booleans) into typed values, copy fields between DynamicObjects,
 * load base data by number or filter, assign extension fields from an interface JSON, and build
 * the status/msg/data reply JSON. Instances hold no fields; the only shared state is static
 * constants. dealExtField relies on the value converters such as getDate and getBigDecimalValue.
 * putDynaicObject relies on getFieldSet and on the overridable getNotFieldSet hook.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

/**
 * 工程变更平台业务公共类
 * 工程变更单生成、变更影响订单等业务类的基类：取值转换、基础资料查询、数据复制、返回结果
 */
public class EcoCommonBusiness {

	/**
	 * 原生SQL均走scm路由
	 */
	public static final DBRoute scmDBRoute = new DBRoute("scm");

	/**
	 * 接口日期格式
	 */
	private static final String LONG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 接口JSON的标准字段(由业务代码自行处理)，不作为扩展字段赋值；id、seq为主键和行号，也不从传入参数取值
	 */
	private static final Set<String> STANDARD_KEY_SET = Sets.newHashSet("id", "seq",
			// 表头
			"org", "billno", "name", "creator", "createtime", "pentry",
			// 产品信息分录
			"entryversioncontrol", "proentrymaterial", "bomtype", "pentrybom", "pentrynewversion", "pentryvaliddate",
			"ecotype", "pentryecreason", "pentrybomgroup", "pentryexecmode", "pentryexecdate", "pentryyieldrate", "bomentry",
			// BOM分录
			"entrymode", "entrytype", "entrymaterial", "featuretype", "bomentryseq", "entryversion", "entryconfiguredcode",
			"entryqtytype", "entryqtynumerator", "entryqtydenominator", "entryfixscrap", "entryscraprate", "tranqty",
			"transtartdate", "acttime", "entryvaliddate", "entryinvaliddate", "entryisjumplevel", "entryremark",
			"entrygroupno", "entryrefno", "entryprocessseq", "entryoperationnumber", "entrymaterialattr", "entryleadtime",
			"setupentry", "qtyentry", "subentryentity", "workstationentry",
			// 安装位置、阶梯用量、配置规则、工位清单子分录
			"setupentryqty", "setupentrysetuplocation", "setupentryremark",
			"qtyentrybatchstartqty", "qtyentrybatchendqty", "qtyentryisstepfix", "qtyentryqtynumerator",
			"qtyentryqtydenominator", "qtyentryfixscrap", "qtyentryscraprate",
			"chararuleno", "workcenter", "workstation", "workentryqty");

	/**
	 * 算法(DataSet)标识
	 */
	public String getAlgoxKeyString(String paramString) {
		// Prefixing with the runtime class name gives subclasses distinct keys for the same
		// suffix. For example, suffix "bom" becomes "<fully qualified class name>_bom".
		return this.getClass().getName() + "_" + paramString;
	}

	/**
	 * 操作选项
	 */
	public OperateOption getOperateOption() {
		return OperateOption.create();
	}

	/**
	 * 复制数据时不复制的字段
	 */
	public Set<String> getNotFieldSet() {
		// Key and row number are left out so the target keeps its own. A subclass can override
		// this method to exclude more fields from putDynaicObject.
		return Sets.newHashSet("id", "seq");
	}

	/**
	 * 复制两个对象共有的字段值(getNotFieldSet中的字段及分录除外)
	 * 
	 * @param srcDy 源对象
	 * @param targetDy 目标对象
	 */
	public void putDynaicObject(DynamicObject srcDy, DynamicObject targetDy) {
		Set<String> targetFieldSet = getFieldSet(targetDy);
		Set<String> notFieldSet = getNotFieldSet();
		for (String fieldNumber : getFieldSet(srcDy)) {
			// Only fields that exist in both entity types are copied, matched by property name.
			// This lets objects of different types share values.
			if (!targetFieldSet.contains(fieldNumber) || notFieldSet.contains(fieldNumber)) {
				continue;
			}
			Object value = srcDy.get(fieldNumber);
			// Entry collections are skipped, so only the object's own field values are copied.
			// setLocaleString copies multilingual rows separately, one row at a time.
			if (value instanceof DynamicObjectCollection) {
				continue;
			}
			targetDy.set(fieldNumber, value);
		}
	}

	/**
	 * 对象的全部字段名
	 */
	public Set<String> getFieldSet(DynamicObject dy) {
		Set<String> fieldSet = new HashSet<String>(16);
		for (IDataEntityProperty property : dy.getDataEntityType().getProperties()) {
			fieldSet.add(property.getName());
		}
		return fieldSet;
	}

	/**
	 * 复制多语言文本：返回源对象多语言分录各行的新副本
	 */
	public DynamicObjectCollection setLocaleString(DynamicObject srcDy, String fieldNumber) {
		DynamicObjectCollection srcColl = srcDy.getDynamicObjectCollection(fieldNumber);
		// A new collection with a null parent. Each source row is copied into a fresh row through
		// putDynaicObject, so id and seq are not carried over.
		DynamicObjectCollection newColl = new LocaleDynamicObjectCollection(srcColl.getDynamicObjectType(), null);
		for (DynamicObject srcRow : srcColl) {
			putDynaicObject(srcRow, newColl.addNew());
		}
		return newColl;
	}

	/**
	 * 值为空：null、空串或空白
	 */
	public boolean isNullString(Object obj) {
		return obj == null || PlatformUtils.isNullString(obj.toString());
	}

	/**
	 * 检查日期格式(yyyy-MM-dd HH:mm:ss)，空值视为正确
	 * 
	 * @return 正确返回"ok"，否则返回错误信息
	 */
	public String checkLongDateFormat(Object obj) {
		// Null, blank and Date values pass without parsing. Text must match the pattern fully, so
		// text with extra characters after the seconds fails.
		if (isNullString(obj) || obj instanceof Date || parseLongDate(obj.toString()) != null) {
			return "ok";
		}
		return String.format(ResManager.loadKDString("日期[%1$s]格式不正确,应为yyyy-MM-dd HH:mm:ss格式.", "EcoCommonBusiness_01",
				"mmc-pdm-business"), obj.toString());
	}

	/**
	 * 取日期值：日期对象或yyyy-MM-dd HH:mm:ss格式的文本，空值或格式不正确返回null
	 */
	public Date getDate(Object obj) {
		if (obj instanceof Date) {
			return (Date) obj;
		}
		return isNullString(obj) ? null : parseLongDate(obj.toString());
	}

	private Date parseLongDate(String value) {
		SimpleDateFormat format = new SimpleDateFormat(LONG_DATE_FORMAT);
		// Non-lenient parsing rejects out-of-range parts such as month 13 instead of rolling them
		// into the next year.
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = format.parse(value.trim(), position);
		// Parsing stops at the first character it cannot use. The date counts only if the whole
		// trimmed text was consumed, so trailing characters or a failure at the start (index 0)
		// give null.
		return position.getIndex() == value.trim().length() ? date : null;
	}

	/**
	 * 取数值：数字或数字文本，空值返回0
	 */
	public BigDecimal getBigDecimalValue(Object obj) {
		if (obj instanceof BigDecimal) {
			return (BigDecimal) obj;
		}
		// Text that is not a number makes the BigDecimal constructor throw NumberFormatException,
		// and that exception is not caught here.
		return isNullString(obj) ? BigDecimal.ZERO : new BigDecimal(obj.toString().trim());
	}

	/**
	 * 取布尔值：true/1为真，空值返回false
	 */
	public boolean getBooleanValue(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		// For example, " TRUE " and "1" give true; "yes", "0" and "2" give false.
		return !isNullString(obj) && ("true".equalsIgnoreCase(obj.toString().trim()) || "1".equals(obj.toString().trim()));
	}

	/**
	 * 取整数值：数字或数字文本，空值返回0
	 */
	public int getIntValue(Object obj) {
		// intValue drops the fraction, so "3.9" gives 3; values beyond the int range keep only
		// their low-order bits.
		return getBigDecimalValue(obj).intValue();
	}

	/**
	 * 取文本值，空值返回""
	 */
	public String getStringValue(Object obj) {
		return obj == null ? "" : obj.toString();
	}

	/**
	 * 组合键：各值以"_"连接
	 */
	public String getUnionString(Object... values) {
		return PlatformUtils.getUnionString(values);
	}

	/**
	 * Map浅复制：新Map，值为同一对象
	 */
	public Map<String, Object> copyMap(Map<String, Object> dataMap) {
		return new HashMap<String, Object>(dataMap);
	}

	/**
	 * 空值转0L：组合键中null与0得到相同的文本
	 */
	public Object nullValue(Long value) {
		// Maps null and 0L to the same value, so both become 0 when joined into a key.
		return value == null ? Long.valueOf(0L) : value;
	}

	/**
	 * 按编码取一个基础资料，没有返回null
	 */
	public DynamicObject getSingleBaseDataByNumber(Object number, String baseEntityName, String selectProperties) {
		Map<Object, DynamicObject> dyMap = getBaseDataByNumber(number.toString(), baseEntityName, selectProperties);
		// Several records can share one number; the first value of the returned map is taken. The
		// number must not be null, since toString is called on it.
		return dyMap.isEmpty() ? null : dyMap.values().iterator().next();
	}

	/**
	 * 按编码取基础资料(编码相同的全部数据)，key为主键
	 */
	public Map<Object, DynamicObject> getBaseDataByNumber(String number, String baseEntityName, String selectProperties) {
		return getBaseDataByFilter(new QFilter("number", "=", number), baseEntityName, selectProperties);
	}

	/**
	 * 按条件取基础资料，key为主键
	 */
	public Map<Object, DynamicObject> getBaseDataByFilter(QFilter qFilter, String baseEntityName, String selectProperties) {
		// Loads through the platform cache and returns the records keyed by primary key; no match
		// gives an empty map.
		return BusinessDataServiceHelper.loadFromCache(baseEntityName, selectProperties, new QFilter[] { qFilter });
	}

	/**
	 * 扩展字段：传入参数中非标准字段、且为目标对象简单字段(非基础资料、非分录)的值，按字段类型赋给目标对象
	 */
	public void dealExtField(JSONObject jsonObject, DynamicObject targetDy) {
		for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
			String key = entry.getKey();
			IDataEntityProperty property = targetDy.getDataEntityType().getProperty(key);
			// Standard keys are matched case-insensitively, but the property lookup uses the key
			// exactly as given. Unknown keys are ignored.
			if (STANDARD_KEY_SET.contains(key.toLowerCase()) || property == null) {
				continue;
			}
			Class<?> type = property.getPropertyType();
			// Only simple fields are assigned; base data references and entry collections are
			// skipped.
			if (DynamicObject.class.isAssignableFrom(type) || DynamicObjectCollection.class.isAssignableFrom(type)) {
				continue;
			}
			Object value = entry.getValue();
			// The value is converted by the property's declared class. Classes not listed here
			// receive the raw JSON value unchanged.
			if (type == Date.class) {
				value = getDate(value);
			} else if (type == BigDecimal.class) {
				value = getBigDecimalValue(value);
			} else if (type == Boolean.class) {
				value = getBooleanValue(value);
			} else if (type == Integer.class) {
				value = getIntValue(value);
			} else if (type == Long.class) {
				// Goes through BigDecimal so that text such as "12.0" gives 12.
				value = getBigDecimalValue(value).longValue();
			} else if (type == String.class) {
				value = getStringValue(value);
			}
			targetDy.set(property.getName(), value);
		}
	}

	/**
	 * 接口返回结果：status(success/failed)、msg、data(JSON文本解析后的数据，无数据为空对象)
	 */
	public JSONObject genReturnData(String msg, boolean success, String data) {
		JSONObject result = new JSONObject();
		result.put("status", success ? "success" : "failed");
		result.put("msg", msg);
		// Blank data gives an empty object. Otherwise JSON.parse returns a JSONObject, a JSONArray
		// or a simple value, depending on the text.
		result.put("data", isNullString(data) ? new JSONObject() : JSON.parse(data));
		return result;
	}

	/**
	 * 操作结果的错误信息，无错误返回""
	 */
	public String getErrorMsg(OperationResult operationResult) {
		return PlatformUtils.getErrorMsg(operationResult);
	}

	/**
	 * 当前用户是否有工程变更单的新增权限
	 */
	public boolean hasNewECNPermission() {
		// Checks the "new" permission item on the pdm_bom_eco entity for the current user.
		return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), "pdm_bom_eco", "new");
	}

	/**
	 * 当前用户名称
	 */
	public String getCurrentUserName() {
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
		// Returns an empty string when the user record is not found.
		return user == null ? "" : user.getString("name");
	}
}
