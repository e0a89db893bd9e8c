/*
 * Maintains the group-key and reference-key flags on engineering change BOM rows, carries a key
 * row's implementation time and evaluation status to every row linked to it, and writes the
 * resulting dates onto manufacturing BOM entries. Entry ids go through raw SQL on the "scm" route
 * (genEcoBomDataByEntryId, genEcoBomDataByRefNo) and ORM loads of pdm_ecobom, pdm_ecobom_entryf7
 * and pdm_bom_eco. The loaded objects are edited in memory and saved with SaveServiceHelper.
 * updateStatusAndActTime calls updateRefDataActtime, which calls updateContinuityPointEcnData and
 * then the recursive updateRefDataByPoint, and passes audited results to updateMftBomData. Maps
 * passed in or created per call cache change bills, change types, audit flags and linked-id sets,
 * so a cache lives only as long as the call that owns it.
 */
package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pdm.business.ecoplatform.ext.AbstractEstimateEndExtPlugin;
import kd.mmc.pdm.business.ecoplatform.ext.EcoEstimateStatusUpdateUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;
import kd.mmc.pdm.common.util.ECNNewUtil;
import kd.mmc.pdm.common.util.PDMAppParamLoadUtil;
import kd.mmc.pdm.common.util.PdmParamSetHelper;

import org.json.simple.JSONObject;

/**
 * 工程变更相关操作工具类
 */
public class EcoUtils {

	/**
	 * Every raw SQL query in this class (each DB.queryDataSet call) runs on this route.
	 */
	public static final DBRoute scmDBRoute = new DBRoute("scm");

	/**
	 * Used for plugin timing, cost BOM sync outcomes and swallowed plugin loading errors.
	 */
	private static final Log log = LogFactory.getLog(EcoUtils.class);

	/**
	 * 判断变更类型是否跨实施模式和非实施模式
	 * 
	 * @param oldEcoType
	 * @param newEcoType
	 * @param fieldType
	 *            字段ID
	 * @return
	 */
	public static boolean isEditModeChange(DynamicObject oldEcoType, DynamicObject newEcoType, String fieldType) {
		// With both types missing there is nothing to compare, so it reports no change.
		if (oldEcoType == null && newEcoType == null) {
			return false;
		}
		// A missing side is read as the empty string, so it counts as a non-"C" value.
		String oldValue = oldEcoType == null ? "" : oldEcoType.getString(fieldType);
		String newValue = newEcoType == null ? "" : newEcoType.getString(fieldType);
		if (oldValue.equals(newValue)) {
			return false;
		}
		// True only when exactly one side is "C". For example, old "A" and new "C" gives true,
		// while old "A" and new "B" differ but give false because neither is "C".
		if (("C".equals(oldValue) && !"C".equals(newValue)) || (!"C".equals(oldValue) && "C".equals(newValue))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns "C" when the type's statustype is "A". Otherwise it keeps oldValue, or falls back to
	 * "A" when oldValue is null or empty; a null type takes the same fallback.
	 */
	public static String getEstimateStatusByEcoType(DynamicObject ecoType, String oldValue) {
		if (ecoType == null) {
			return oldValue != null && !"".equals(oldValue) ? oldValue : "A";
		} else {
			// A type object loaded without statustype is replaced by the full record, fetched by
			// its primary key through the cache, so the property can be read below.
			if (!ecoType.containsProperty("statustype")) {
				ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(),
						ecoType.getDynamicObjectType());
			}
		}
		String value = ecoType.getString("statustype");
		if ("A".equals(value)) {
			return "C";
		} else {
			return oldValue != null && !"".equals(oldValue) ? oldValue : "A";
		}
	}

	/**
	 * 是否实施模式
	 * 
	 * @param ecoType
	 * @param fieldType
	 *            字段ID
	 * @return
	 */
	public static boolean isEditMode(DynamicObject ecoType, String fieldType) {
		// A null type never counts as edit mode. A partly loaded type is reloaded from cache by
		// primary key before the field is read.
		if (ecoType == null) {
			return false;
		} else {
			// 不包含该属性时重新加载
			if (!ecoType.containsProperty(fieldType)) {
				ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(),
						ecoType.getDynamicObjectType());
			}
		}
		String value = ecoType.getString(fieldType);
		return "C".equals(value);
	}

	/**
	 * 是否最小模式
	 * 
	 * @param ecoType
	 * @param fieldType
	 *            字段ID
	 * @return
	 */
	public static boolean isMinMode(DynamicObject ecoType, String fieldType) {
		// Same reload rule as isEditMode, but matches the value "B" of the given field.
		if (ecoType == null) {
			return false;
		} else {
			// 不包含该属性时重新加载
			if (!ecoType.containsProperty(fieldType)) {
				ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(),
						ecoType.getDynamicObjectType());
			}
		}
		String value = ecoType.getString(fieldType);
		return "B".equals(value);
	}

	/**
	 * 是否最大模式
	 * 
	 * @param ecoType
	 * @param fieldType
	 *            字段ID
	 * @return
	 */
	public static boolean isMaxMode(DynamicObject ecoType, String fieldType) {
		// Same reload rule as isEditMode, but matches the value "A" of the given field.
		if (ecoType == null) {
			return false;
		} else {
			// 不包含该属性时重新加载
			if (!ecoType.containsProperty(fieldType)) {
				ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoType.getPkValue(),
						ecoType.getDynamicObjectType());
			}
		}
		String value = ecoType.getString(fieldType);
		return "A".equals(value);
	}

	/**
	 * 是否调整实施时间
	 * 
	 * @param ecoType
	 * @return
	 */
	public static boolean isAdjustActTime(DynamicObject ecoType) {
		// A missing change type returns false, so rows without a type never have their
		// implementation time overwritten by the propagation methods.
		if (ecoType == null) {
			return false;
		}
		return ecoType.getBoolean("adjustacttime");
	}

	/**
	 * Computes tranqty × denominator ÷ numerator to 12 significant digits, with a null tranqty
	 * read as zero. Example: tranqty 10, numerator 2, denominator 1 gives 10 × 1 ÷ 2 = 5. The
	 * numerator must be non-zero, because BigDecimal.divide throws ArithmeticException on zero.
	 */
	public static BigDecimal getTranQty(DynamicObject ecoBomEntry) {
		BigDecimal fz = ecoBomEntry.getBigDecimal("entryqtynumerator");
		BigDecimal fm = ecoBomEntry.getBigDecimal("entryqtydenominator");
		BigDecimal tranqty = ecoBomEntry.get("tranqty") == null ? BigDecimal.ZERO
				: ecoBomEntry.getBigDecimal("tranqty");
		return tranqty.multiply(fm).divide(fz, new MathContext(12));
	}

	/**
	 * 根据ECO子分录ID列表，更新变更记录,批量更新数据
	 * 
	 * @param ecoBomIdSet
	 *            调整的行ID列表
	 * @param ecoBomRefNoMap
	 *            清除的关联列表
	 */
	public static void updateEcoBomKeyByEcoBomId(Set<Long> ecoBomIdSet, Map<Long, Set<String>> ecoBomRefNoMap) {

		// Loads the given change BOMs with the getEcoBomSic fields and maps each BOM id to the
		// change type of the parent entry that points to it. It then recomputes both key flags per
		// BOM through updateEcoBomKey with saving enabled.
		QFilter filter = new QFilter("id", "in", ecoBomIdSet);
		QFilter[] qFilters = new QFilter[] { filter };

		DynamicObject[] ecoBoms = BusinessDataServiceHelper.load("pdm_ecobom", getEcoBomSic(), qFilters);
		// 根据变更记录查找变更类型
		DynamicObject[] changes = getEcoChangeBillData(ecoBomIdSet);
		// cacheMap lets parent entries that share a change type id load that type only once.
		// ecoTypeMap is keyed by the BOM id stored on the parent entry.
		Map<Long, DynamicObject> ecoTypeMap = new HashMap<Long, DynamicObject>(16);
		Map<Long, DynamicObject> cacheMap = new HashMap<Long, DynamicObject>(16);
		for (int i = 0; i < changes.length; i++) {
			DynamicObject ecoBill = changes[i];
			DynamicObjectCollection pentrys = ecoBill.getDynamicObjectCollection("pentry");
			for (int j = 0; j < pentrys.size(); j++) {
				// 父分录设置了变更类型才进行调整
				if (pentrys.get(j).getDynamicObject("ecotype") == null) {
					continue;
				}
				// When several parent entries point to the same BOM, the last one iterated decides
				// its type.
				Long ecoTypeId = pentrys.get(j).getDynamicObject("ecotype").getLong("id");
				DynamicObject ecoType = getEcoTypeFromCache(ecoTypeId, cacheMap);
				ecoTypeMap.put(pentrys.get(j).getLong("ecobomid"), ecoType);
			}
		}
		for (int i = 0; i < ecoBoms.length; i++) {
			DynamicObject ecoBom = ecoBoms[i];
			// 获取变更类型
			DynamicObject ecoType = ecoTypeMap.get(ecoBom.getLong("id"));
			// BOMs with no typed parent entry keep their flags untouched.
			if (ecoType == null) {
				continue;
			}
			// May be null; updateEcoBomKey ignores a null or empty set.
			Set<String> clearRefNoSet = ecoBomRefNoMap.get(ecoBom.getLong("id"));
			updateEcoBomKey(ecoType, ecoBom, true, clearRefNoSet);
		}
	}

	/**
	 * Memoizes change types by id in the caller's map. With a null map, a throwaway map is used,
	 * so nothing is remembered across calls.
	 */
	public static DynamicObject getEcoTypeFromCache(Long ecoTypeId, Map<Long, DynamicObject> cacheMap) {
		if (cacheMap == null) {
			cacheMap = new HashMap<Long, DynamicObject>(16);
		}
		DynamicObject ecoType = cacheMap.get(ecoTypeId);
		// A null result is stored, but get returns null for it again, so a missing type is looked
		// up again on each call.
		if (ecoType == null) {
			ecoType = BusinessDataServiceHelper.loadSingleFromCache(ecoTypeId, "pdm_ecotype");
			cacheMap.put(ecoTypeId, ecoType);
		}
		return ecoType;
	}

	/**
	 * 根据ECO子分录ID列表，更新变更记录
	 * 
	 * @param ecoType
	 * @param ecoBom
	 *            调整的变更BOM
	 * @param isupdate
	 *            是否更新ECO设置的关键组件
	 * @param clearRefNoSet
	 */
	public static DynamicObject updateEcoBomKey(DynamicObject ecoType, DynamicObject ecoBom, boolean isupdate, Set<String> clearRefNoSet) {

		// With no entry rows, the BOM is returned unchanged and nothing is saved.
		DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
		if(coll == null || coll.isEmpty())
			return ecoBom;

		// Group-key step, run when groupkeytype is "A" (largest) or "B" (smallest). Within each
		// group number, among rows whose status is not "C" and whose entrymode is "E", the row
		// with the largest or smallest averaged transfer quantity gets groupkey true; every other
		// grouped row that is not "C" ends false. Example in max mode: group G1 with r1 averaging
		// 5 and r2 averaging 8 leaves r2 as the key.
		if (isMaxMode(ecoType, "groupkeytype") || isMinMode(ecoType, "groupkeytype")) {
			// 该分组选用默认的key表字段 A-取最大 B-取最小
			Map<String, DynamicObject> groupKeyMap = new HashMap<String, DynamicObject>(16);
			boolean isupdatedata = false;
			// Averages are taken per combined key (group, material, feature, version, aux
			// property), so rows sharing one key compete with one shared value.
			Map<String, List<DynamicObject>> transQtyDataMap = initTransQtyMap(coll);
			// 将a1n2这样的做一个汇总
			Map<String, BigDecimal> transQtyMap = computeTransQtyMap(transQtyDataMap);
			for (int i = 0; i < coll.size(); i++) {

				DynamicObject ecoBomEntry = coll.get(i);
				String entryGroupNo = ecoBomEntry.getString("entrygroupno");

				// Rows without a group number can never be keys, so a stale flag is cleared and
				// marked for saving.
				if (PlatformUtils.isNullString(entryGroupNo)) {
					if (ecoBomEntry.getBoolean("groupkey")) {
						ecoBomEntry.set("groupkey", false);
						isupdatedata = true;
					}
					continue;
				}
				// Rows already in status "C" keep whatever flag they have and take no part in the
				// contest.
				if ("C".equals(ecoBomEntry.getString("estimatestatus")))
					continue;

				// Clearing every candidate first means only the winner stored in groupKeyMap ends
				// up true.
				if (ecoBomEntry.getBoolean("groupkey")) {
					ecoBomEntry.set("groupkey", false);
					isupdatedata = true;
				}
				// 只有替换的才做汇总
				if (!"E".equals(ecoBomEntry.getString("entrymode")))
					continue;

				// The first eligible row of a group is the initial winner. Later rows replace it
				// only on a strict comparison, so ties keep the earlier row.
				DynamicObject oldEntry = groupKeyMap.get(entryGroupNo);
				if (oldEntry == null) {
					groupKeyMap.put(entryGroupNo, ecoBomEntry);
				} else {
					// For example, group "G1" with material 100, no feature, version 7 and no aux
					// property gives "G1_100_0_7_0".
					String keys = getEcoBomEntryKeys(entryGroupNo, ecoBomEntry);// refNo+""+0...0
					String oldkeys = getEcoBomEntryKeys(entryGroupNo, oldEntry);
					BigDecimal oldTranQty = transQtyMap.get(oldkeys) == null ? BigDecimal.ZERO
							: transQtyMap.get(oldkeys);
					BigDecimal tranQty = transQtyMap.get(keys) == null ? BigDecimal.ZERO : transQtyMap.get(keys);

					if (isMaxMode(ecoType, "groupkeytype")) { // 最大
						if (oldTranQty.compareTo(tranQty) < 0) {
							groupKeyMap.put(entryGroupNo, ecoBomEntry);
						}
					} else if (isMinMode(ecoType, "groupkeytype")) { // 最小
						if (oldTranQty.compareTo(tranQty) > 0) {
							groupKeyMap.put(entryGroupNo, ecoBomEntry);
						}
					}
				}
			}
			// 更新数据
			if (groupKeyMap != null && !groupKeyMap.isEmpty()) {
				for (Map.Entry<String, DynamicObject> entrys : groupKeyMap.entrySet()) {
					DynamicObject ecoBomEntry = entrys.getValue();
					if (!ecoBomEntry.getBoolean("groupkey")) {
						ecoBomEntry.set("groupkey", true);
						isupdatedata = true;
					}
				}
			}
			// Saving needs both isupdate and a real flag change, so callers can pass false to get
			// the edited object back without a write.
			if (isupdate && isupdatedata) {
				// 更新数据
				SaveServiceHelper.update(ecoBom);
			}
		}
		// 更新跨分组的关键组件
		if (isMaxMode(ecoType, "refkeytype") || isMinMode(ecoType, "refkeytype")) {
			// Reference-key step, run when refkeytype is "A" or "B". It collects the reference
			// numbers of this BOM's rows that are not "C", then lets updateEcoBomRefnoKey choose
			// one key row per reference number across every BOM that carries it. This step saves
			// regardless of isupdate.
			Set<String> refIdSet = new HashSet<String>(16);
			boolean isupdatedata = false;
			for (int i = 0; i < coll.size(); i++) {
				DynamicObject ecoBomEntry = coll.get(i);
				String refNo = ecoBomEntry.getString("entryrefno");
				// A row without a reference number cannot be a reference key, so its flag is
				// cleared.
				if (PlatformUtils.isNullString(refNo)) {
					if (ecoBomEntry.getBoolean("refkey")) {
						ecoBomEntry.set("refkey", false);
						isupdatedata = true;
					}
					continue;
				}
				if ("C".equals(ecoBomEntry.getString("estimatestatus")))
					continue;
				refIdSet.add(refNo);
			}
			// The cleared flags are saved before the cross-BOM pass, which reloads the BOMs from
			// the database.
			if (isupdatedata) {
				// 先全部清除掉
				SaveServiceHelper.update(ecoBom);
			}
			// 需要清除的关联列表
			if (clearRefNoSet != null && !clearRefNoSet.isEmpty()) {
				// Reference numbers removed from this BOM are added, so the other BOMs that still
				// carry them get a fresh key choice.
				refIdSet.addAll(clearRefNoSet);
			}
			// Runs even when this BOM contributed no reference numbers, as long as clearRefNoSet
			// supplied some; an empty set does nothing.
			updateEcoBomRefnoKey(refIdSet, ecoType);
		}
		return ecoBom;
	}

	/**
	 * Builds "refId_material_feature_version_aux" from primary keys, writing 0 for any unset
	 * reference. The pk values are cast to Long.
	 */
	private static String getEcoBomEntryKeys(String refId, DynamicObject ecoBomEntry) {
		DynamicObject material = ecoBomEntry.getDynamicObject("entrymaterialid");
		DynamicObject feature = ecoBomEntry.getDynamicObject("featuretype");
		DynamicObject version = ecoBomEntry.getDynamicObject("entryversion");
		DynamicObject auxproperty = ecoBomEntry.getDynamicObject("entryauxproperty");
		return refId + "_" + (material == null ? 0 : (Long) material.getPkValue()) + "_"
				+ (feature == null ? 0 : (Long) feature.getPkValue()) + "_"
				+ (version == null ? 0 : (Long) version.getPkValue()) + "_"
				+ (auxproperty == null ? 0 : (Long) auxproperty.getPkValue());
	}

	/**
	 * Groups, for each requested reference number, the rows in every loaded BOM that carry it, are
	 * not "C" and have entrymode "E", keyed by getEcoBomEntryKeys. Cost grows with reference
	 * numbers × BOMs × rows.
	 */
	private static Map<String, List<DynamicObject>> initTransQtyMap(DynamicObject[] refEcoBoms, Set<String> refIdSet) {
		Map<String, List<DynamicObject>> dataMap = new HashMap<String, List<DynamicObject>>(16);
		for (String refId : refIdSet) {
			for (int i = 0; i < refEcoBoms.length; i++) {
				DynamicObject refEcoBom = refEcoBoms[i];
				DynamicObjectCollection refColl = refEcoBom.getDynamicObjectCollection("entry");
				if(refColl == null || refColl.isEmpty())
					continue;
				
				for (int j = 0; j < refColl.size(); j++) {
					DynamicObject ecoBomEntry = refColl.get(j);
					String refNo = ecoBomEntry.getString("entryrefno");
					// Side effect: rows without a reference number get refkey false in memory;
					// updateEcoBomRefnoKey later saves the BOMs holding them.
					if (PlatformUtils.isNullString(refNo)) {
						// 置标记为否
						ecoBomEntry.set("refkey", false);
						continue;
					}
					if ("C".equals(ecoBomEntry.getString("estimatestatus")))
						continue;

					// 不同refNo不进行汇总
					if (!refId.equals(refNo))
						continue;
					
					// 只有替换的才做汇总
					if (!"E".equals(ecoBomEntry.getString("entrymode")))
						continue;

					String keys = getEcoBomEntryKeys(refId, ecoBomEntry);// refNo+""+物料ID+特征+版本+辅助属性
					List<DynamicObject> ds = dataMap.get(keys);
					if (ds == null) {
						ds = new ArrayList<DynamicObject>(16);
					} 
					ds.add(ecoBomEntry);
					dataMap.put(keys, ds);
				}
			}
		}
		return dataMap;
	}

	/**
	 * Group-number variant over one BOM's rows: same filters (group number set, not "C", entrymode
	 * "E"), keyed by group number plus the component ids. It changes no flags.
	 */
	private static Map<String, List<DynamicObject>> initTransQtyMap(DynamicObjectCollection coll) {
		Map<String, List<DynamicObject>> dataMap = new HashMap<String, List<DynamicObject>>(16);
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject ecoBomEntry = coll.get(i);
			String entryGroupNo = ecoBomEntry.getString("entrygroupno");
			
			if (PlatformUtils.isNullString(entryGroupNo)) {
				continue;
			}
			if ("C".equals(ecoBomEntry.getString("estimatestatus")))
				continue;

			// 只有替换的才做汇总
			if (!"E".equals(ecoBomEntry.getString("entrymode")))
				continue;

			String keys = getEcoBomEntryKeys(entryGroupNo, ecoBomEntry);// refNo+""+物料ID+特征+版本+辅助属性
			List<DynamicObject> ds = dataMap.get(keys);
			if (ds == null) {
				ds = new ArrayList<DynamicObject>(16);
			} 
			ds.add(ecoBomEntry);
			dataMap.put(keys, ds);
		}
		return dataMap;
	}

	/**
	 * Maps each combined key to one quantity. A single row uses getTranQty. Several rows use
	 * sum(tranqty) ÷ (sum(numerator ÷ denominator) × row count). Example: two rows with tranqty 10
	 * and 20, each 2/1, give 30 ÷ ((2 + 2) × 2) = 3.75.
	 */
	private static Map<String, BigDecimal> computeTransQtyMap(Map<String, List<DynamicObject>> dataMap) {
		Map<String, BigDecimal> resultMap = new HashMap<String, BigDecimal>(16);
		if (!dataMap.isEmpty()) {
			for (Map.Entry<String, List<DynamicObject>> datas : dataMap.entrySet()) {
				String keys = datas.getKey();
				List<DynamicObject> list = datas.getValue();
				// A list that PlatformUtils.isNullList flags maps to zero. The init methods never
				// store such a list, since each key is created with one row added.
				if (PlatformUtils.isNullList(list)) {
					resultMap.put(keys, BigDecimal.ZERO);
				} else if (list.size() == 1) {
					resultMap.put(keys, getTranQty(list.get(0)));
				} else {// 大于1，需要计算平均值
					// Each row's numerator ÷ denominator is taken to 12 significant digits, so a
					// zero denominator throws ArithmeticException.
					BigDecimal allTransQty = BigDecimal.ZERO;
					BigDecimal allFz = BigDecimal.ZERO;
					for (DynamicObject ecoBomEntry : list) {
						BigDecimal fz = ecoBomEntry.getBigDecimal("entryqtynumerator");
						BigDecimal fm = ecoBomEntry.getBigDecimal("entryqtydenominator");
						BigDecimal tranqty = ecoBomEntry.get("tranqty") == null ? BigDecimal.ZERO
								: ecoBomEntry.getBigDecimal("tranqty");
						allTransQty = allTransQty.add(tranqty);
						allFz = allFz.add(fz.divide(fm, new MathContext(12)));
					}
					allFz = allFz.multiply(new BigDecimal(list.size()));
					resultMap.put(keys, allTransQty.divide(allFz, new MathContext(12)));
				}
			}
		}
		return resultMap;
	}

	/**
	 * True when more than one row shares the key. The reference-key tie-break uses this to fall
	 * back to each row's own quantity.
	 */
	private static boolean isMulKeys(Map<String, List<DynamicObject>> transQtyDataMap, String keys) {
		if (!transQtyDataMap.isEmpty()) {
			List<DynamicObject> list = transQtyDataMap.get(keys);
			if (list != null && list.size() > 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For each reference number, picks one key row across every BOM that has a non-"C" entry with
	 * that number. Candidates are rows that carry the number, are not "C" and have entrymode "E";
	 * the largest (refkeytype "A") or smallest ("B") averaged quantity wins. All matching rows are
	 * cleared first, the winners are set, and every loaded BOM is saved in one update. An empty
	 * set loads and saves nothing.
	 */
	public static void updateEcoBomRefnoKey(Set<String> refIdSet, DynamicObject ecoType) {
		// 查询出所有的关联编号的分录
		Map<String, DynamicObject> refEntryMap = new HashMap<String, DynamicObject>(16);
		if (!refIdSet.isEmpty()) {

			// Whole BOMs are loaded, so the loops below must still filter each entry by reference
			// number and status.
			DynamicObject[] refEcoBoms = getRefEcoBom(refIdSet);
			// The map is built across all BOMs, so rows with identical keys in different BOMs
			// share one average.
			Map<String, List<DynamicObject>> transQtyDataMap = initTransQtyMap(refEcoBoms, refIdSet);// a1b2,a2b3,a3b4
			Map<String, BigDecimal> transQtyMap = computeTransQtyMap(transQtyDataMap);// a1b2,a2b3,a3b4

			for (String refId : refIdSet) {
				for (int i = 0; i < refEcoBoms.length; i++) {
					DynamicObject refEcoBom = refEcoBoms[i];
					DynamicObjectCollection refColl = refEcoBom.getDynamicObjectCollection("entry");
					if(refColl == null || refColl.isEmpty())
						continue;
					
					for (int j = 0; j < refColl.size(); j++) {
						DynamicObject ecoBomEntry = refColl.get(j);
						String refNo = ecoBomEntry.getString("entryrefno");
						// Rows without a reference number in any loaded BOM are cleared too, and
						// that change is saved with the batch.
						if (PlatformUtils.isNullString(refNo)) {
							// 置标记为否
							ecoBomEntry.set("refkey", false);
							continue;
						}
						if ("C".equals(ecoBomEntry.getString("estimatestatus")))
							continue;

						// 不同refNo不进行汇总
						if (!refId.equals(refNo))
							continue;
						// 置标记为否，后面再重新赋值
						ecoBomEntry.set("refkey", false);
						// 只有替换的才做汇总
						if (!"E".equals(ecoBomEntry.getString("entrymode")))
							continue;

						// 先保存第一个
						DynamicObject oldEntry = refEntryMap.get(refId);
						// Each matching row has just had refkey cleared, including non-"E" rows,
						// so only rows that pass the mode check below can end up keyed. The first
						// "E" row becomes the initial winner.
						if (oldEntry == null) {
							refEntryMap.put(refId, ecoBomEntry);
						} else {
							// 物料+特征属性+版本+辅助属性一样才合并
							String keys = getEcoBomEntryKeys(refId, ecoBomEntry);// refNo+""+物料ID+特征+版本+辅助属性
							String oldkeys = getEcoBomEntryKeys(refId, oldEntry);// refNo+""+物料ID+特征+版本+辅助属性
							BigDecimal oldTranQty = transQtyMap.get(oldkeys) == null ? BigDecimal.ZERO
									: transQtyMap.get(oldkeys);
							BigDecimal tranQty = transQtyMap.get(keys) == null ? BigDecimal.ZERO : transQtyMap.get(keys);

							if (isMaxMode(ecoType, "refkeytype")) { // 最大
								if (oldTranQty.compareTo(tranQty) < 0) { // 日期和组大于时
									refEntryMap.put(refId, ecoBomEntry);
								} else if (oldTranQty.compareTo(tranQty) == 0) {
									// On an equal average with the same combined key shared by
									// several rows, each row's own getTranQty breaks the tie.
									// Example in max mode: rows x and y share key k, x gives 6 and
									// y gives 9, so y wins.
									if (keys.equals(oldkeys)) {
										if (isMulKeys(transQtyDataMap, keys)) {
											oldTranQty = getTranQty(oldEntry);
											tranQty = getTranQty(ecoBomEntry);
											if (oldTranQty.compareTo(tranQty) < 0) {
												refEntryMap.put(refId, ecoBomEntry); // 组一样，数量大，改为替换
											}
										}
									}
								}
							} else if (isMinMode(ecoType, "refkeytype")) { // 最小
								if (oldTranQty.compareTo(tranQty) > 0) {
									refEntryMap.put(refId, ecoBomEntry);
								} else if (oldTranQty.compareTo(tranQty) == 0) {
									if (keys.equals(oldkeys)) {
										if (isMulKeys(transQtyDataMap, keys)) {
											oldTranQty = getTranQty(oldEntry);
											tranQty = getTranQty(ecoBomEntry);
											if (oldTranQty.compareTo(tranQty) > 0) {
												refEntryMap.put(refId, ecoBomEntry); // 组一样，数量小，改为替换
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Each winner is flagged true in memory; the flags reach the database through the
			// single update of all loaded BOMs.
			for (Map.Entry<String, DynamicObject> entrys : refEntryMap.entrySet()) {
				DynamicObject ecoBomEntry = entrys.getValue();
				String refNo = ecoBomEntry.getString("entryrefno");
				if (PlatformUtils.isNullString(refNo)) {
					ecoBomEntry.set("refkey", false);
				} else {
					ecoBomEntry.set("refkey", true);
				}
			}
			//一次性保存
			SaveServiceHelper.update(refEcoBoms);
		}
	}
	
	/**
	 * Field list for loading pdm_ecobom with its entry rows. A field read from a loaded entry in
	 * updateEcoBomKey, the reference-key helpers or updateEcoBomValues must appear here to be
	 * available.
	 */
	public static String getEcoBomSic() {
		StringBuilder sb = new StringBuilder();
		sb.append("id");

		sb.append(",entry.id");
		sb.append(",entry.entrymaterialid");
		sb.append(",entry.entrymaterial");
		sb.append(",entry.featuretype");
		sb.append(",entry.entryversion");
		sb.append(",entry.entryauxproperty");
		sb.append(",entry.entryqtynumerator");
		sb.append(",entry.entryqtydenominator");
		sb.append(",entry.refkey");
		sb.append(",entry.estimatestatus");
		sb.append(",entry.esremark");
		sb.append(",entry.entrymode");
		sb.append(",entry.entrygroupno");
		sb.append(",entry.acttime");
		sb.append(",entry.tranqty");
		sb.append(",entry.transtartdate");
		sb.append(",entry.groupkey");
		sb.append(",entry.entryrefno");
		sb.append(",entry.bomentry");
		sb.append(",entry.entrybomentryid");
		sb.append(",entry.iscanestimate");
		
		// 更新bom时候需要更新配置属性
		sb.append(",entry.entrybomentryid");
		// These last fields are the ones updateEcoBomValues reads and rewrites.
		sb.append(",entry.configproperties");
		sb.append(",entry.entrymaterialattr");
		sb.append(",entry.seq");
		sb.append(",entry.entryseq");

		return sb.toString();
	}

	/**
	 * Selects BOMs that have at least one entry with one of the reference numbers and a status
	 * other than "C". Callers re-check both conditions on every entry they use.
	 */
	public static DynamicObject[] getRefEcoBom(Set<String> refDyIdSet) {

		QFilter filter = new QFilter("entry.entryrefno", "in", refDyIdSet);
		filter.and(new QFilter("entry.estimatestatus", "<>", "C"));
		
		return BusinessDataServiceHelper.load("pdm_ecobom", getEcoBomSic(), new QFilter[] { filter });
	}

	/**
	 * refDyIdSet 一个组
	 * 
	 * @param refDyIdSet
	 * @return
	 */
	public static Map<String, Date> getRefEcoBomKeyActtime(Set<String> refDyIdSet) {

		// Maps each reference number to the implementation time of its reference-key row whose
		// status is not "C". If several such rows exist, the last row read wins. Null or empty
		// input returns an empty map without a query.
		if (refDyIdSet == null || refDyIdSet.isEmpty()) {
			return new HashMap<String, Date>(16);
		}

		Map<String, Date> refMap = new HashMap<String, Date>(16);

		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" fentryrefnos ");
		sb.append(",facttime ");
		sb.append(" from t_fmm_ecobomentry ");
		sb.append(" where  ");
		sb.appendIn("fentryrefnos", refDyIdSet.toArray());
		sb.append(" and festimatestatus <> 'C' ");
		sb.append(" and frefkey = '1'  ");

		// The DataSet is closed by try-with-resources after iteration.
		try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getRefEcoBomKeyActtime", scmDBRoute, sb)) {
			for (Row row : ds) {
				String fentryrefnos = row.getString("fentryrefnos");
				Date facttime = row.getDate("facttime");
				refMap.put(fentryrefnos, facttime);
			}
		}

		return refMap;
	}

	/**
	 * pentryId 组件BOMEntry分录
	 * 
	 * @param pentryId
	 * @return
	 */
	public static Date getGroupNoEcoBomKeyActtime(Long pentryId, String groupNo) {
		// Single-pair wrapper over the set version. With one parent entry id and one group number
		// the map holds at most one value, which is returned; it returns null when there is none.
		Set<Long> pentryIdSet = new HashSet<Long>(16);
		Set<String> groupNoSet = new HashSet<String>(16);
		pentryIdSet.add(pentryId);
		groupNoSet.add(groupNo);
		Map<String, Date> dataMap = getGroupNoEcoBomKeyActtime(pentryIdSet, groupNoSet);
		Date result = null;
		if (dataMap != null && !dataMap.isEmpty()) {
			for (Map.Entry<String, Date> entrys : dataMap.entrySet()) {
				result = entrys.getValue();
			}
		}
		return result;
	}

	/**
	 * pentryIdSet 组件BOMEntry分录
	 * 
	 * @param pentryIdSet
	 * @param groupNoSet
	 * @return
	 */
	public static Map<String, Date> getGroupNoEcoBomKeyActtime(Set<Long> pentryIdSet, Set<String> groupNoSet) {

		// Joins change BOM entries to the change bill's parent entries and keeps group-key rows.
		// The key is PlatformUtils.getUnionString(parent entry id, group number) and the value is
		// the row's implementation time. Either set null or empty returns an empty map without a
		// query.
		if (pentryIdSet == null || pentryIdSet.isEmpty() || groupNoSet == null || groupNoSet.isEmpty()) {
			return new HashMap<String, Date>(16);
		}

		Map<String, Date> refMap = new HashMap<String, Date>(16);

		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" b.fentryid as fpentryid ");
		sb.append(",a.fentrygroupnos as fentrygroupno ");
		sb.append(",a.facttime as facttime ");
		sb.append(" from t_fmm_ecobomentry a ");
		sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
		sb.append(" where  ");
		sb.appendIn("b.fentryid", pentryIdSet.toArray());
		sb.append(" and  ");
		sb.appendIn("a.fentrygroupnos", groupNoSet.toArray());
		sb.append(" and a.fgroupkey = '1'  ");

		try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getGroupNoEcoBomKeyActtime", scmDBRoute, sb)) {
			for (Row row : ds) {
				Long fpentryid = row.getLong("fpentryid");
				String fentrygroupno = row.getString("fentrygroupno");
				Date facttime = row.getDate("facttime");
				// A later row with the same parent entry and group number overwrites the earlier
				// time.
				refMap.put(PlatformUtils.getUnionString(fpentryid, fentrygroupno), facttime);
			}
		}

		return refMap;
	}

	/**
	 * 对应的关联行
	 * 
	 * @param refDyIdSet
	 * @return
	 */
	public static Map<Long, String> getRefKeyEntryIdSet(Set<String> refDyIdSet) {
		// Maps entry id to reference number for reference-key rows whose status is not "C".
		// refDyIdSet must be non-null because its size sizes the map.
		Map<Long, String> entryIdMap = new HashMap<Long, String>(refDyIdSet.size());

		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" fentryid ");
		sb.append(" ,fentryrefnos ");
		sb.append(" from t_fmm_ecobomentry ");
		sb.append(" where  ");
		sb.appendIn("fentryrefnos", refDyIdSet.toArray());
		sb.append(" and festimatestatus not in('C')  ");
		sb.append(" and frefkey = '1'  ");
		try (
				DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getRefKeyEntryIdSet", scmDBRoute, sb)) {
			for (Row row : ds) {
				entryIdMap.put(row.getLong("fentryid"), row.getString("fentryrefnos"));
			}
		}
		return entryIdMap;
	}

	/**
	 * 应该传过来的不能是已经评估完成的
	 * 
	 * @param refDyIdSet
	 * @return
	 */
	public static Set<String> checkRefnoIsEnd(Set<String> refDyIdSet, boolean ispgz) {
		// Returns the reference numbers found on rows in status "C", or in "B" or "C" when ispgz
		// is true. Numbers with no such row are absent from the result.
		Set<String> existsRefNoSet = new HashSet<String>(refDyIdSet.size());

		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" fentryrefnos ");
		sb.append(" from t_fmm_ecobomentry ");
		sb.append(" where  ");
		sb.appendIn("fentryrefnos", refDyIdSet.toArray());
		// ispgz widens the match to include status "B".
		if (ispgz) {
			sb.append(" and festimatestatus in('B','C')  ");
		} else {
			sb.append(" and festimatestatus in('C')  ");
		}

		try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_checkRefnoIsEnd", scmDBRoute, sb)) {
			for (Row row : ds) {
				existsRefNoSet.add(row.getString("fentryrefnos"));
			}
		}
		return existsRefNoSet;
	}

	/**
	 * 更新实施时间和评估状态
	 * 
	 * @param ecoBomIdSet
	 * @param ecoBill
	 *            当前变更单
	 */
	public static void updateStatusAndActTime(Set<Long> ecoBomIdSet, DynamicObject ecoBill) {

		// Propagates implementation time and status from the key rows of the given BOMs to their
		// linked rows (as an audit), then pushes dates to manufacturing BOM entries for rows that
		// belong to other audited bills. Null or empty input does nothing.
		if (PlatformUtils.isNullSet(ecoBomIdSet)) {
			return;
		}

		Set<Long> ecoBomEntryIdSet = getEcoBomEntryById(ecoBomIdSet);
		if (!ecoBomEntryIdSet.isEmpty()) {
			// updateRefDataActtime has already saved every row it returns; the code below only
			// decides which of them reach the manufacturing BOM.
			List<DynamicObject> updateRefDataList = updateRefDataActtime(ecoBomEntryIdSet, "auditecn");
			if (!updateRefDataList.isEmpty()) {
				// 排除当前单据的数据
				Set<Long> currentEcoBomIdSet = getEcoBomIdSet(ecoBill);

				List<DynamicObject> otherDataList = new ArrayList<DynamicObject>(16);
				Map<Long, Boolean> cacheMap = new HashMap<Long, Boolean>(16);
				// Rows with entrymode "E" or "B" are gathered before all other modes.
				// updateMftBomData lets the first row to touch a BOM entry's date field win, so
				// this order gives them precedence.
				for (int i = 0; i < updateRefDataList.size(); i++) {
					DynamicObject ecoBomEntry = updateRefDataList.get(i);
					if ("E".equals(ecoBomEntry.getString("entrymode")) || "B".equals(ecoBomEntry.getString("entrymode"))) {
						Long ecoBomId = ecoBomEntry.getLong("ecobomid");
						// 判断是否审核状态
						if (currentEcoBomIdSet.contains(ecoBomId)) {
							continue;
						}
						if (checkEcoIsAudit(ecoBomId, cacheMap)) {
							otherDataList.add(ecoBomEntry);
						}
					}
				}

				// Second pass adds the remaining modes, with the same exclusion of the current
				// bill and the same audit check.
				for (int i = 0; i < updateRefDataList.size(); i++) {
					DynamicObject ecoBomEntry = updateRefDataList.get(i);
					if ("E".equals(ecoBomEntry.getString("entrymode")) || "B".equals(ecoBomEntry.getString("entrymode"))) {
						continue;
					}
					Long ecoBomId = ecoBomEntry.getLong("ecobomid");
					// 排除当前单据
					if (currentEcoBomIdSet.contains(ecoBomId)) {
						continue;
					}
					if (checkEcoIsAudit(ecoBomId, cacheMap)) {
						otherDataList.add(ecoBomEntry);
					}
				}
				// Nothing is pushed when every linked row belongs to the current bill or to an
				// unaudited bill.
				if (!otherDataList.isEmpty()) {
					updateMftBomData(otherDataList, "auditecn");
				}
			}
		}
	}

	/**
	 * Collects the BOM ids referenced by the bill's parent entries; these rows are excluded above.
	 */
	private static Set<Long> getEcoBomIdSet(DynamicObject ecoBill) {
		// 父分录
		DynamicObjectCollection pentrys = ecoBill.getDynamicObjectCollection("pentry");
		Set<Long> currentEcoBomIdSet = new HashSet<Long>(16);
		for (int i = 0; i < pentrys.size(); i++) {
			currentEcoBomIdSet.add(pentrys.get(i).getLong("ecobomid"));
		}
		return currentEcoBomIdSet;
	}

	/**
	 * Caches per change BOM id whether its bill's billstatus is "C". A null map disables caching.
	 * The BOM id must belong to some bill, because the first loaded bill is read without a length
	 * check.
	 */
	public static boolean checkEcoIsAudit(Long ecoBomId, Map<Long, Boolean> cacheMap) {
		if (cacheMap == null) {
			cacheMap = new HashMap<Long, Boolean>(16);
		}
		if (cacheMap.containsKey(ecoBomId)) {
			return cacheMap.get(ecoBomId);
		}
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		ecoBomIdSet.add(ecoBomId);
		DynamicObject[] ecoBills = getEcoChangeBillData(ecoBomIdSet);
		// When several bills reference the BOM, only the first one loaded decides.
		boolean isAuditStatus = "C".equals(ecoBills[0].getString("billstatus"));
		cacheMap.put(ecoBomId, isAuditStatus);
		return isAuditStatus;
	}

	/**
	 * 按变更BOM和组号查询分录数据
	 * 
	 * @param ecoBomIdSet
	 * @param groupNoSet
	 * @return
	 */
	public static Map<String, List<DynamicObject>> getAllGroupNoData(Set<Long> ecoBomIdSet, Set<String> groupNoSet) {

		// Groups entry rows of the given BOMs that carry one of the given group numbers, keyed by
		// PlatformUtils.getUnionString(BOM id, group number). An empty query result returns an
		// empty map.
		QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
		filter.and(new QFilter("entrygroupno", "in", groupNoSet));

		String selectProperties = getEcoBomEntryDataSelectProperties();
		// QueryServiceHelper returns plain rows rather than loaded entities, so the results are
		// read-only snapshots.
		DynamicObjectCollection coll = QueryServiceHelper.query("pdm_ecobom_entryf7", selectProperties,
				new QFilter[] { filter });
		if (coll == null || coll.isEmpty())
			return new HashMap<String, List<DynamicObject>>(16);

		int size = coll.size();
		Map<String, List<DynamicObject>> resultMap = new HashMap<String, List<DynamicObject>>(size);
		for (int i = 0; i < size; i++) {

			DynamicObject dy = coll.get(i);
			Long ecoBomId = dy.getLong("ecobomid");
			String groupNo = dy.getString("entrygroupno");

			// The key pairs BOM id and group number, so the same group number in two BOMs stays
			// separate.
			String keyString = PlatformUtils.getUnionString(ecoBomId, groupNo);

			List<DynamicObject> list = resultMap.get(keyString);
			if (list == null) {
				list = new ArrayList<DynamicObject>(16);
			} 
			list.add(dy);
			resultMap.put(keyString, list);
		}
		return resultMap;
	}

	/**
	 * Keeps Long elements and parses the text of any other element, so a non-numeric element
	 * throws NumberFormatException and a null element fails on toString. Null or empty input
	 * returns a new empty set.
	 */
	public static Set<Long> convertObjectToLong(Set<Object> set) {
		if (set != null && !set.isEmpty()) {
			Set<Long> result = new HashSet<Long>(set.size());
			for (Object datas : set) {
				if (datas instanceof Long) {
					result.add((Long) datas);
				} else {
					result.add(Long.parseLong(datas.toString()));
				}
			}
			return result;
		}
		return new HashSet<Long>(16);
	}

	/**
	 * Same shape as convertObjectToLong, turning each element into its string form; null or empty
	 * input gives a new empty set.
	 */
	public static Set<String> convertObjectToString(Set<Object> set) {
		if (set != null && !set.isEmpty()) {
			Set<String> result = new HashSet<String>(set.size());
			for (Object datas : set) {
				if (datas instanceof String) {
					result.add((String) datas);
				} else {
					result.add(datas.toString());
				}
			}
			return result;
		}
		return new HashSet<String>(16);
	}

	/**
	 * 获取变更单的所有正常行
	 * 
	 * @param ecoBomEntryIdSet
	 * @return
	 */
	public static DataSet genEcoBomDataByEntryId(Set<Long> ecoBomEntryIdSet) {

		// Returns one row for each combination of a given entry (a) with its replacement partners
		// (b) and its group mates (c). Partners must be different rows of the same change BOM;
		// columns are null where nothing matched. The caller must close the DataSet.
		String algoKey = EcoUtils.class.getName() + "_genEcoBomDataByEntryId";
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select a.fentryid as ecobomentryid ");
		sb.append(" ,a.fentryrefnos as refno ");
		sb.append(" ,a.fid as ecobomid ");

		sb.append(" ,a.fentrygroupnos as groupno  ");

		sb.append(" ,b.fentryid as ecobomentryid2 ");// 替换行的
		sb.append(" ,b.fentryrefnos as refno2 ");
		sb.append(" ,b.fentrygroupnos as groupno2  ");

		sb.append(" ,c.fentryid as ecobomentryid3 ");// 同组行的
		sb.append(" ,c.fentryrefnos as refno3 ");

		sb.append(" from t_fmm_ecobomentry a ");
		// b matches rows that replace the same positive BOM entry id, the pairing used to link old
		// and new lines of a replacement.
		sb.append(" left outer join t_fmm_ecobomentry b on a.fid = b.fid and a.fbomentryid = b.fbomentryid and a.fentryid <> b.fentryid and a.fbomentryid > 0  ");

		// c matches rows of the same BOM with the same group number, skipping rows whose group
		// number is the single-space blank value.
		sb.append(
				" left outer join t_fmm_ecobomentry c on a.fid = c.fid and a.fentrygroupnos = c.fentrygroupnos and a.fentryid <> c.fentryid and c.fentrygroupnos <> ' '   ");

		sb.append(" where ");
		sb.appendIn("a.fentryid", ecoBomEntryIdSet.toArray());
		return DB.queryDataSet(algoKey, scmDBRoute, sb);
	}

	/**
	 * 根据关联号获取变更单分录
	 * 
	 * @param refNoSet
	 * @return
	 */
	public static DataSet genEcoBomDataByRefNo(Set<String> refNoSet) {
		// Lists every entry carrying one of the reference numbers, with its group number,
		// regardless of status. The caller must close the DataSet.
		String algoKey = EcoUtils.class.getName() + "_genEcoBomDataByRefNo";
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select a.fentryid as ecobomentryid ");
		sb.append(" ,a.fentrygroupnos as groupno  ");
		sb.append(" from t_fmm_ecobomentry a ");
		sb.append(" where ");
		sb.appendIn("a.fentryrefnos", refNoSet.toArray());
		return DB.queryDataSet(algoKey, scmDBRoute, sb);
	}

	/**
	 * For each requested entry, finds its key row and every row linked to it through groups,
	 * replacement pairs or reference numbers. It then copies the key's implementation time where
	 * the change type allows, sets the evaluation status, validates dates and logs the changes. It
	 * saves the rows, follows continuous breakpoints, and finally runs the end-of-evaluation
	 * extension. The returned list also gains the breakpoint targets and the rows updated through
	 * them.
	 */
	public static List<DynamicObject> updateRefDataActtime(Set<Long> ecoBomEntryIdSet, String fromType) {

		List<DynamicObject> updateList = new ArrayList<DynamicObject>(16);
		// The three remarks are loaded once and reused for every row.
		String esremark1 = ResManager.loadKDString("实施时间满足变更类型的处理天数条件，运算后更新为评估完毕。", "EcoEstimateResult_09",
				"mmc-pdm-business");
		String esremark2 = ResManager.loadKDString("实施时间不满足变更类型的处理天数条件，运算后更新为评估中。", "EcoEstimateResult_10",
				"mmc-pdm-business");
		String esremark3 = ResManager.loadKDString("依据变更类型自动完成评估。", "EcoEstimateResult_14", "mmc-pdm-business");
		// 本次执行过的,防止ECN的数据重复更新
		Set<Long> execEndIdSet = new HashSet<Long>(16);
		//扩展记录
		Set<Long> extSet = new HashSet<Long>(16);
		// End of today. A type's estimatestatusday of 3 makes the cut-off the end of the day three
		// days ahead; rows whose implementation time falls before it are evaluated as "C".
		Date currentDate = DateUtils.getEndOfDay(new Date());

		// Shared with getKeyEcoBomEntry, so each entry's linked id set is queried once per call.
		Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<Long, Set<Long>>(16);
		// 获取要拿来更新数据的行
		Map<Long, DynamicObject> dataMap = getKeyEcoBomEntry(ecoBomEntryIdSet, cacheAllRefIdMap);
		// Per-call caches for change types and change bills, keyed by type id and change BOM id
		// respectively.
		Map<Long, DynamicObject> ecoTypeMap = new HashMap<Long, DynamicObject>(16);
		Map<Long, DynamicObject> ecoBillMap = new HashMap<Long, DynamicObject>(16);

		List<DynamicObject> ecoRecordLogList = new ArrayList<DynamicObject>(16);
		// Holds one log header per parent entry; every changed row of that entry is appended to
		// the same header.
		Map<Long, DynamicObject> ecoRecordLogMap = new HashMap<Long, DynamicObject>(16);

		// dataMap pairs each requested entry id with the key row whose time it and its linked rows
		// take.
		for (Map.Entry<Long, DynamicObject> entrys : dataMap.entrySet()) {

			DynamicObject keyDy = entrys.getValue();
			Long ecoBomEntryId = entrys.getKey();

			// A requested entry already updated as part of an earlier key's linked set is skipped,
			// so no row is processed twice in one call.
			if (!execEndIdSet.add(ecoBomEntryId)) {
				// 已执行过
				continue;
			}

			// 给后面件的赋值
			Set<Long> allRefDataSet = getAllEcoBomEntryIdSet(ecoBomEntryId, cacheAllRefIdMap); // 经了组,或者替换后的所有的关联行
			// The queried id is included whenever its row exists, so an empty set means the entry
			// could not be found.
			if (allRefDataSet.isEmpty()) {
				continue;
			}

			// Rows are freshly loaded entities, so edits here are saved by the single update after
			// the loop.
			DynamicObject[] refDyColl = getAllEcoBomEntryDynamicObject(allRefDataSet);
			for (int i = 0; i < refDyColl.length; i++) {
				DynamicObject updateDy = refDyColl[i];
				Long ecoBomId = updateDy.getLong("ecobomid");
				// 获取对应的变更单
				DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillMap);
				// 获取变更类型
				DynamicObject ecoType = getEcoType(ecoBill, ecoBomId, ecoTypeMap);

				// Used only for the business log; a bill without a matching parent entry gets no
				// log.
				DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);

				// Captured before any edit so isDiff and the log can show before and after values.
				Date oldActtime = updateDy.getDate("acttime");
				String oldEstimateStatus = updateDy.getString("estimatestatus");
				// 调整实施时间
				// 是否调整实施时间
				boolean isAdjustActTime = isAdjustActTime(ecoType);
				// Only types with adjustacttime take the key row's time. Rows with entrymode "A"
				// also take it as their valid-from date.
				if (isAdjustActTime) {
					// 实施时间被调整了
					updateDy.set("acttime", keyDy.get("acttime"));
					if ("A".equals(updateDy.getString("entrymode"))) {
						updateDy.set("entryvaliddate", keyDy.get("acttime"));
					}
				}
				// Used to tell the requested rows apart from rows reached only through links.
				Long currentEcoBomEntryId = updateDy.getLong("entryid");
				Date beforeDate = null;
				// Without a change type there is no cut-off date and statustype reads as "B", so
				// automatic evaluation is skipped.
				if (ecoType != null) {
					int extendDay = ecoType.getInt("estimatestatusday");// 处理天数
					beforeDate = PlatformUtils.addDay(currentDate, extendDay);
				}
				// Automatic evaluation applies to statustype "B" when fromType is not "updatebom".
				// In an audit it covers only the requested rows, in other sources every linked
				// row. A time before the cut-off sets "C" with the first remark; otherwise a row
				// not yet "C" becomes "B".
				String statustype = ecoType == null ? "B" : ecoType.getString("statustype");
				// 是否是当前行
				boolean isCurrent = ecoBomEntryIdSet.contains(currentEcoBomEntryId); // 当前行
				// 自动评估
				if (beforeDate != null && "B".equals(statustype) && !"updatebom".equals(fromType)) {
					// 变更类型更新bom的操作是不用自动评估的
					if ((isCurrent && "auditecn".equals(fromType)) || !"auditecn".equals(fromType)) {
						// 是审核
						if (updateDy.getDate("acttime").before(beforeDate)) {
							// 评估完毕
							updateDy.set("estimatestatus", "C");
							updateDy.set("esremark", esremark1);
						} else {
							// A row already in "C" is never moved back to "B" here.
							if (!updateDy.getString("estimatestatus").equals("C")) {
								// 状态不相同
								updateDy.set("estimatestatus", "B");
								updateDy.set("esremark", esremark2);
							}
						}
					}
				}
				// 是否是立即评估模式
				if ("A".equals(statustype)) {
					// statustype "A" completes the evaluation at once, whatever the dates.
					updateDy.set("estimatestatus", "C");
					updateDy.set("esremark", esremark3);
				}
				// 当前审核单的行重置评估状态
				if ((isCurrent && "auditecn".equals(fromType)) && "B".equals(statustype)) {
					// Runs after the automatic evaluation, so in an audit the requested rows of a
					// "B" type end at "A" with an empty remark whatever that evaluation set.
					updateDy.set("estimatestatus", "A");
					// 清空备注
					updateDy.set("esremark", "");
				}
				
				// 检查合法性
				String acttimevalidResult = ActTimeValidataBusiness.getInstance()
						.checkValidData(genActtimeBean(updateDy, ecoBill, refDyColl));
				// A validation message aborts the whole call with KDBizException. Nothing has been
				// saved yet, because every save happens after this loop.
				if (!StringUtils.isEmpty(acttimevalidResult)) {
					throw new KDBizException(acttimevalidResult);
				}
				// 防止重复更新
				execEndIdSet.add(currentEcoBomEntryId);
				// Every updated row id is passed to the end-of-evaluation record and the
				// extension, whatever status it ended with.
				extSet.add(currentEcoBomEntryId);
				PlatformUtils.addList(updateList, updateDy);
				// 业务日志
				if (isDiff(updateDy, oldActtime, oldEstimateStatus)) {
					if (ecoPEntry != null) {
						// The remark depends on fromType and on whether the row was requested or
						// only reached through a link.
						String logRemark = getLogRemark(fromType, ecoBomEntryIdSet, updateDy);
						addEcoLog(updateDy, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList, logRemark, oldActtime,
								oldEstimateStatus, updateDy);
					}
				}
			}
		}

		// Nothing is saved, no breakpoints are followed and no extension runs when no row was
		// updated.
		if (!updateList.isEmpty()) {
			// 判断是否有连续断点的
			List<DynamicObject> pointList = updateContinuityPointEcnData(updateList, fromType, execEndIdSet);// A=B,B=C,C=D
			// The breakpoint step has appended its changed target rows to updateList, so they are
			// saved in this same update.
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]), OperateOption.create());
			// Breakpoint targets are processed after the save, because updateRefDataByPoint
			// reloads their linked rows from the database. It appends those rows to updateList,
			// which this method returns.
			if (!PlatformUtils.isNullList(pointList)) {
				// 处理连续断点的关联行数据
				updateRefDataByPoint(pointList, execEndIdSet, updateList);
			}
		}
		// Logs are saved after the row updates.
		if (!ecoRecordLogList.isEmpty()) {
			SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
					OperateOption.create());
		}
		if(!extSet.isEmpty()) {
			// The ids of every updated row are passed to
			// EcoEstimateStatusUpdateUtils.addEsEndRecord.
			EcoEstimateStatusUpdateUtils.addEsEndRecord(extSet);
			//符合A状态时执行的扩展
			String extClassPlugin = PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
			// The extension class named by the ECNEstimateEndExecPlugin parameter is instantiated
			// reflectively on each call and run only if it extends AbstractEstimateEndExtPlugin.
			if (!StringUtils.isEmpty(extClassPlugin)) {
				try {
					Object object = Class.forName(extClassPlugin).newInstance();
					if (AbstractEstimateEndExtPlugin.class.isInstance(object)) {
						log.info(" begin exec extplugin:" + extClassPlugin);
						long startTime = System.currentTimeMillis();
						String extResult = ((AbstractEstimateEndExtPlugin) object).exec(extSet);
						long execCostTime = System.currentTimeMillis() - startTime;
						log.info(" end exec extplugin:" + extClassPlugin + ",extResult=" + extResult + ",costs="+execCostTime+"ms");
					}
				} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
					// Load and instantiation failures are logged and the method still returns
					// normally. Exceptions thrown by exec itself are not caught here.
					log.error(e);
				}
			}	
		}
		return updateList;
	}
	
	/**
	 * 处理断点行数据
	 * 
	 * @param pointList
	 * @param execEndIdSet
	 * @param allUpdateList 返回的更新行需要加到这个列表,。用于成本BOM同步
	 */
	public static void updateRefDataByPoint(List<DynamicObject> pointList, Set<Long> execEndIdSet,
			List<DynamicObject> allUpdateList) {

		// A null set is replaced, so the recursion below still shares one set through the whole
		// chain.
		if (execEndIdSet == null) {
			execEndIdSet = new HashSet<Long>(16);
		}
		// With the ECNOpeContinuesPoint parameter off, nothing is done and allUpdateList is
		// unchanged.
		boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
		// 如果不开启连续断点,则不往下走
		if (!isOpenCP) {
			return;
		}
		
		Map<Long, Set<Long>> cacheAllRefIdMap = new HashMap<Long, Set<Long>>(16);
		List<DynamicObject> updateList = new ArrayList<DynamicObject>(16);
		Set<Long> extSet = new HashSet<Long>(16);
		Map<Long, DynamicObject> ecoBillMap = new HashMap<Long, DynamicObject>(16);

		List<DynamicObject> ecoRecordLogList = new ArrayList<DynamicObject>(16);
		Map<Long, DynamicObject> ecoRecordLogMap = new HashMap<Long, DynamicObject>(16);
		Map<Long, DynamicObject> ecoTypeMap = new HashMap<Long, DynamicObject>(16);
		// One remark is used for every log entry written during breakpoint propagation.
		String logRemark = ResManager.loadKDString("连续断点更新关联行的实施时间及评估状态", "EcoUtils_08", "mmc-pdm-business");
		// 获取引用此行的关联行数据并更新
		for (DynamicObject dy : pointList) {
			// The point row's remark, time and (when "C") status are copied onto each of its
			// linked rows.
			String esRemark = dy.getString("esremark"); // 关联ECN单的备注
			Date acttime = dy.getDate("acttime");
			Long ecoBomEntryId = dy.getLong("entryid");
			// 已更新过的直接跳过
			if (!execEndIdSet.add(ecoBomEntryId)) {
				continue;
			}
			String pointEstimateStatus = dy.getString("estimatestatus");
			// Linked rows are reloaded from the database, which is why the caller saves the point
			// rows before calling.
			Set<Long> allRefDataSet = getAllEcoBomEntryIdSet(ecoBomEntryId, cacheAllRefIdMap);
			if (allRefDataSet.isEmpty()) {
				continue;
			}
			DynamicObject[] refDyColl = getAllEcoBomEntryDynamicObject(allRefDataSet);
			for (int i = 0; i < refDyColl.length; i++) {
				DynamicObject updateDy = refDyColl[i];
				// 判断是否是评估中，已经评估完成的不需要再更新
				if ("C".equals(updateDy.getString("estimatestatus"))) {
					// Rows already "C" are left as they are, which includes a point row that is
					// itself "C".
					continue;
				}
				Long ecoBomId = updateDy.getLong("ecobomid");
				// 获取对应的变更单
				DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillMap);
				// 获取变更行
				DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);
				Date oldActtime = updateDy.getDate("acttime");
				String oldEstimateStatus = updateDy.getString("estimatestatus");
				// 获取变更类型
				DynamicObject ecoType = getEcoType(ecoBill, ecoBomId, ecoTypeMap);
				// 是否调整实施时间
				boolean isAdjustActTime = isAdjustActTime(ecoType);
				// 调整实施时间
				if (isAdjustActTime) {
					// 实施时间被调整了
					updateDy.set("acttime", acttime);
					// Time is copied only for types with adjustacttime; entrymode "A" rows also
					// take it as their valid-from date.
					if ("A".equals(updateDy.getString("entrymode"))) {
						updateDy.set("entryvaliddate", acttime);
					}
				}
				// 如果断点行是完成评估就不用走后面的日期判断并赋值评估中状态,是评估中则在后面判断即可赋值
				if ("C".equals(pointEstimateStatus)) {
					// A "C" point completes its linked rows. Otherwise their status stays as
					// loaded.
					updateDy.set("estimatestatus", "C");
				}
				// The remark is copied even when the type does not allow a time change.
				updateDy.set("esremark", esRemark);

				// 检查合法性
				String acttimevalidResult = ActTimeValidataBusiness.getInstance()
						.checkValidData(genActtimeBean(updateDy, ecoBill, refDyColl));
				// A validation message aborts with KDBizException. Rows from earlier recursion
				// levels are already saved by then.
				if (!StringUtils.isEmpty(acttimevalidResult)) {
					throw new KDBizException(acttimevalidResult);
				}
				// 防止重复更新
				execEndIdSet.add(updateDy.getLong("entryid"));
				extSet.add(updateDy.getLong("entryid"));
				PlatformUtils.addList(updateList, updateDy);
				// 业务日志
				if (isDiff(updateDy, oldActtime, oldEstimateStatus)) {
					if (ecoPEntry != null) {
						addEcoLog(updateDy, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList, logRemark,
								oldActtime, oldEstimateStatus, updateDy);
					}
				}
			}
		}

		// Newly updated rows may be the source of further breakpoints. The recursion shares
		// execEndIdSet, so a row processed once as a point is not processed as a point again.
		if (!updateList.isEmpty()) {
			// 判断是否有连续断点的
			List<DynamicObject> pointList2 = updateContinuityPointEcnData(updateList, "", execEndIdSet);// A=B,B=C,C=D
			// Saved before recursing, for the same reload reason as in updateRefDataActtime.
			SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]), OperateOption.create());
			if (!PlatformUtils.isNullList(pointList2)) {
				updateRefDataByPoint(pointList2, execEndIdSet, allUpdateList);
			}
		}
		// End records are added only for rows changed at this level.
		if(!extSet.isEmpty()) {
			EcoEstimateStatusUpdateUtils.addEsEndRecord(extSet);	
		}
		if (!ecoRecordLogList.isEmpty()) {
			SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
					OperateOption.create());
		}
		//符合A状态时执行的扩展
		String extClassPlugin = PdmParamSetHelper.getStringParamValue("ECNEstimateEndExecPlugin");
		// The extension runs on every call that gets past the parameter check, even with an empty
		// id set.
		if (!StringUtils.isEmpty(extClassPlugin)) {
			try {
				Object object = Class.forName(extClassPlugin).newInstance();
				if (AbstractEstimateEndExtPlugin.class.isInstance(object)) {
					log.info(" begin exec extplugin:" + extClassPlugin);
					long startTime = System.currentTimeMillis();
					String extResult = ((AbstractEstimateEndExtPlugin) object).exec(extSet);
					long execCostTime = System.currentTimeMillis() - startTime;
					log.info(" end exec extplugin:" + extClassPlugin + ",extResult=" + extResult + ",costs="+execCostTime+"ms");
				}
			} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
				log.error(e);
			}
		}		

		// 需要加入到用于成本BOM的同步操作中
		if (!updateList.isEmpty()) {
			// Appended after recursion, so the caller's list receives the rows of every deeper
			// level as well.
			for (DynamicObject dyadd : updateList) {
				PlatformUtils.addList(allUpdateList, dyadd);
			}
		}
	}

	/**
	 * Fields read from manufacturing BOM entries by updateMftBomData and checkMftBomValiDate.
	 */
	private static String getMftBomEntrySelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append("entryid ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");
		sb.append(",entrymaterialid ");
		sb.append(",bomid");
		sb.append(",entryseq");
		return sb.toString();
	}

	/**
	 * Maps entry id to the loaded manufacturing BOM entry; empty input returns an empty map
	 * without loading.
	 */
	public static Map<Long, DynamicObject> getMftBomEntryData(Set<Long> mftBomEntryIdSet) {
		if (mftBomEntryIdSet.isEmpty()) {
			return new HashMap<Long, DynamicObject>(16);
		}
		Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(mftBomEntryIdSet.size());
		QFilter filter = new QFilter("entryid", "in", mftBomEntryIdSet);
		QFilter[] qFilters = new QFilter[] { filter };
		String selectProperties = getMftBomEntrySelectProperties();
		DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_mftbomentry", selectProperties, qFilters);
		for (DynamicObject dy : coll) {
			dataMap.put(dy.getLong("entryid"), dy);
		}
		return dataMap;
	}

	/**
	 * 根据变更行获取bom行
	 * 
	 * @param ecoBomEntryList
	 * @return
	 */
	public static Set<Long> getMftBomEntryByECN(List<DynamicObject> ecoBomEntryList) {
		// Collects the manufacturing BOM entry ids a change row touches. Mode "A" contributes only
		// bomentry; other modes contribute both bomentry and entrybomentryid. Ids flagged by
		// PlatformUtils.isNullLong are skipped.
		int size = ecoBomEntryList.size();
		Set<Long> mftBomEntryIdSet = new HashSet<Long>(size);
		// 每行的变更行循环取出来
		for (int i = 0; i < size; i++) {
			DynamicObject ecoBomEntry = ecoBomEntryList.get(i);
			Long oldMftBomEntryId = ecoBomEntry.getLong("entrybomentryid");
			Long newMftBomEntryId = ecoBomEntry.getLong("bomentry");
			if ("A".equals(ecoBomEntry.getString("entrymode"))) { // 如果是流水码
				if (!PlatformUtils.isNullLong(newMftBomEntryId)) {
					mftBomEntryIdSet.add(newMftBomEntryId);
				}
			} else {
				if (!PlatformUtils.isNullLong(newMftBomEntryId)) { // 如果是C,可能会是0，则跳过
					mftBomEntryIdSet.add(newMftBomEntryId);
				}
				if (!PlatformUtils.isNullLong(oldMftBomEntryId)) { // 如果是B,可能会是0，则跳过
					mftBomEntryIdSet.add(oldMftBomEntryId);
				}
			}
		}
		return mftBomEntryIdSet;
	}

	/**
	 * 更新相关的分录行
	 * 
	 * @param ecoBomEntryList
	 * @param fromType
	 * @return
	 */
	public static List<DynamicObject> updateMftBomData(List<DynamicObject> ecoBomEntryList, String fromType) {

		// For rows of audited bills that have an implementation time: mode "A" sets the entry's
		// valid-from to that time, and "E" sets valid-to to the time minus one second. "B" sets
		// both, valid-from on the new entry and valid-to on the old; "C" sets valid-from on the
		// new entry. Changed entries are checked, saved and offered for cost BOM sync. Null or
		// empty input returns an immutable empty list.
		if (ecoBomEntryList == null || ecoBomEntryList.isEmpty()) {
			return Collections.emptyList();
		}
		// 需要根据ECN的数据，找到对应的BOM的分录行
		Set<Long> mftBomEntryIdSet = getMftBomEntryByECN(ecoBomEntryList); // 根据变更分录给出对应的BOM分录
		// 获取BOM的分录的数据
		Map<Long, DynamicObject> mftBomEntryDataMap = getMftBomEntryData(mftBomEntryIdSet);

		// 对变更记录进行老的数据变更
		// 更新对应的bom分录的数据
		int size = ecoBomEntryList.size();
		// 需要保存的bom分录
		List<DynamicObject> updateMftBomEntryList = new ArrayList<DynamicObject>(size);

		Map<Long, Boolean> cacheMap = new HashMap<Long, Boolean>(16);// 缓存判断是否审核过
		// Keys join the field name and entry id, for example "entryvaliddate123", so each date
		// field of an entry is written at most once per call and the first row to reach it wins.
		Set<String> execedIdSet = new HashSet<String>(16); // 已经处理过的
		// 变更单缓存
		Map<Long, DynamicObject> ecoBillCacheMap = new HashMap<Long, DynamicObject>(16);
		// BOM id
		List<Object> mftBomIds = new ArrayList<Object>(16);
		// Caches PDMAppParamLoadUtil.isSyncCostBom per organization.
		Map<Long, Boolean> orgCostCacheMap = new HashMap<Long, Boolean>(16);
		String ecnbillno = "";
		Set<Long> orgIdSet = new HashSet<Long>(16);
		for (int i = 0; i < size; i++) {
			DynamicObject ecoBomEntry = ecoBomEntryList.get(i);
			Long ecoBomId = ecoBomEntry.getLong("ecobomid");
			// 判断是否审核状态
			boolean isAuditStatus = checkEcoIsAudit(ecoBomId, cacheMap);
			// 如果没有审核
			if (!isAuditStatus)
				continue;

			// entrybomentryid is read as the entry before the change and bomentry as the entry
			// after it.
			Long mftBomEntryId = ecoBomEntry.getLong("entrybomentryid");
			Long mftBomEntryAfterId = ecoBomEntry.getLong("bomentry");
			String entrymode = ecoBomEntry.getString("entrymode");

			Date acttime = ecoBomEntry.getDate("acttime");
			// Rows without an implementation time change no date.
			if (acttime == null) {
				continue;
			}
			DynamicObject beforeMftBomEntry = mftBomEntryDataMap.get(mftBomEntryId);

			// When the before entry was not loaded (for mode "A" rows only bomentry is collected),
			// the after entry is used in its place.
			if(beforeMftBomEntry == null) {
				mftBomEntryId = mftBomEntryAfterId;
				beforeMftBomEntry = mftBomEntryDataMap.get(mftBomEntryId);
			}
			
			// Stays 0 unless some date actually changed; only a non-zero id makes the BOM a
			// candidate for cost sync.
			Long bomId = 0L;
			
			DynamicObject afterMftBomEntry = null;
			
			// For a replacement, the after entry is used only when it differs from the entry
			// chosen as before.
			if ("B".equals(entrymode) ) {
				if(!mftBomEntryAfterId.equals(mftBomEntryId)) {
					afterMftBomEntry = mftBomEntryDataMap.get(mftBomEntryAfterId);
				}
			}
			
			// A mode "C" row with a non-zero after entry sets that entry's valid-from below.
			if ("C".equals(entrymode) && !mftBomEntryAfterId.equals(0L)) {
				afterMftBomEntry = mftBomEntryDataMap.get(mftBomEntryAfterId);
			}
			// 流水码更新分录的生效时间
			if (beforeMftBomEntry != null && "A".equals(entrymode)) {
				// 流水码
				if (acttime != null) {
					// 没处理过，就处理
					if (execedIdSet.add("entryvaliddate" + beforeMftBomEntry.getLong("id"))) {
						// 如果不同，就更新
						if (PlatformUtils.isDiffDate(beforeMftBomEntry.getDate("entryvaliddate"), acttime)) {
							// Written only when PlatformUtils.isDiffDate reports a difference, and
							// checked immediately so an inverted range stops the whole call.
							beforeMftBomEntry.set("entryvaliddate", acttime);
							checkMftBomValiDate(beforeMftBomEntry, ecoBomEntry);
							PlatformUtils.addList(updateMftBomEntryList, beforeMftBomEntry);
							bomId = beforeMftBomEntry.getLong("bomid");
						}
					}
				}
			}
			// 删除
			if (beforeMftBomEntry != null && "E".equals(entrymode)) {
				if (acttime != null) {
					// 没处理过，就处理
					if (execedIdSet.add("entryinvaliddate" + beforeMftBomEntry.getLong("id"))) {
						// One second before the new time, so the old entry ends just as the new
						// one starts: a time of 08:00:00 gives 07:59:59.
						Date lastActtime = PlatformUtils.addSecond(acttime, -1);
						if (PlatformUtils.isDiffDate(beforeMftBomEntry.getDate("entryinvaliddate"), lastActtime)) {
							beforeMftBomEntry.set("entryinvaliddate", lastActtime);
							checkMftBomValiDate(beforeMftBomEntry, ecoBomEntry);
							PlatformUtils.addList(updateMftBomEntryList, beforeMftBomEntry);
							bomId = beforeMftBomEntry.getLong("bomid");
						}
					}
				}

			}
			// 替换
			if ("B".equals(entrymode)) {
				if (acttime != null) {
					
					// The new entry of a replacement starts at the implementation time.
					if (afterMftBomEntry != null) {
						// 没处理过，就处理
						if (execedIdSet.add("entryvaliddate" + afterMftBomEntry.getLong("id"))) {
							// 如果不同，就更新
							if (PlatformUtils.isDiffDate(afterMftBomEntry.getDate("entryvaliddate"), acttime)) {
								afterMftBomEntry.set("entryvaliddate", acttime);
								checkMftBomValiDate(afterMftBomEntry, ecoBomEntry);
								PlatformUtils.addList(updateMftBomEntryList, afterMftBomEntry);
								bomId = afterMftBomEntry.getLong("bomid");
							}
						}
					}
				}
				// The old entry of a replacement ends one second earlier, under the same
				// once-per-field rule.
				Date lastActtime = PlatformUtils.addSecond(acttime, -1);
				if (beforeMftBomEntry != null) {
					// 没处理过，就处理
					if (execedIdSet.add("entryinvaliddate" + beforeMftBomEntry.getLong("id"))) {
						if (PlatformUtils.isDiffDate(beforeMftBomEntry.getDate("entryinvaliddate"), lastActtime)) {
							beforeMftBomEntry.set("entryinvaliddate", lastActtime);
							checkMftBomValiDate(beforeMftBomEntry, ecoBomEntry);
							PlatformUtils.addList(updateMftBomEntryList, beforeMftBomEntry);
							bomId = beforeMftBomEntry.getLong("bomid");
						}
					}
				}
			}
			//保存时对后件的分录生效时间进行修改
			if("C".equals(entrymode) && acttime != null) {
				// 没处理过，就处理
				if (afterMftBomEntry != null && execedIdSet.add("entryvaliddate" + afterMftBomEntry.getLong("id"))) {
					// 如果不同，就更新
					if (PlatformUtils.isDiffDate(afterMftBomEntry.getDate("entryvaliddate"), acttime)) {
						afterMftBomEntry.set("entryvaliddate", acttime);
						checkMftBomValiDate(afterMftBomEntry, ecoBomEntry);
						PlatformUtils.addList(updateMftBomEntryList, afterMftBomEntry);
						bomId = afterMftBomEntry.getLong("bomid");
					}
				}
			}
			// Each changed BOM is looked up once. It is queued for cost sync only if its bill's
			// organization enables it, and the organization is remembered for cache clearing.
			if(!bomId.equals(0L)) {
				if(!mftBomIds.contains(bomId)) {
					DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillCacheMap);
					// The bill must have its organization set.
					Long orgId = ecoBill.getDynamicObject("org").getLong("id");
					if(chkSyncCostBom(orgId,orgCostCacheMap)) {
						mftBomIds.add(bomId);
						// The sync log records the number of the last bill whose BOM is synced.
						ecnbillno = ecoBill.getString("billno");
					}
					orgIdSet.add(orgId);
				}
				
			}
		}
		// Cache clearing and cost sync happen only when at least one entry was saved.
		if (!updateMftBomEntryList.isEmpty()) {
			// 保存bom分录
			SaveServiceHelper.update(updateMftBomEntryList.toArray(new DynamicObject[updateMftBomEntryList.size()]),
					OperateOption.create());
			// 清除BOM缓存的数据，评估运算和审核变更单时不清除
			if (!"estimatecompute".equals(fromType) && !"auditecn".equals(fromType)) {
				// Clears the BOM control caches for each organization whose entries changed.
				for(Long orgId : orgIdSet) {
					refreshBaseDataCache("pdm_mftbom", orgId);
				}
			}
			if(!mftBomIds.isEmpty()) {
				try {
					// Sends {"entity":"pdm_mftbom","bomIds":[...]} to the macc/cad
					// syncCostBomService. A pdm_costbomsynclog row with status "0" is saved only
					// when the call returns without exception.
					JSONObject params = new JSONObject();
					params.put("entity", "pdm_mftbom");
					params.put("bomIds", mftBomIds);
					DispatchServiceHelper.invokeBizService("macc", "cad", "syncCostBomService", "syncCostBom", new Object[]{params.toJSONString()});
					log.info("成本BOM同步调用成功");
					ORM orm = ORM.create();
					DynamicObject logObj = orm.newDynamicObject("pdm_costbomsynclog");
					logObj.set("status", "0");
					logObj.set("moduler", "pdm_eco");
					logObj.set("billno",ecnbillno);
					logObj.set("creator", RequestContext.get().getCurrUserId());
					logObj.set("createtime", new Date());
					SaveServiceHelper.save(new DynamicObject[]{logObj});
				}catch(Exception ex) {
					// A failed sync is logged and does not undo the entry updates already saved.
					log.error(ex);
					log.warn("成本BOM同步失败："+ex.getMessage());
				}
			}
		}
		return updateMftBomEntryList;
	}

	/**
	 * Reads the cost BOM sync setting of an organization once and serves later calls from the map.
	 */
	private static boolean chkSyncCostBom(Long orgId,Map<Long, Boolean> dataCacheMap) {
		if(dataCacheMap.containsKey(orgId)) {
			return dataCacheMap.get(orgId).booleanValue();
		}
		boolean flag = PDMAppParamLoadUtil.isSyncCostBom(orgId);
		dataCacheMap.put(orgId, flag);
		return flag;
	}

	/**
	 * Throws KDBizException when valid-from is after valid-to. Both dates are compared as
	 * "yyyy-MM-dd HH:mm:ss" text, which orders like time to the second, so differences below a
	 * second are ignored.
	 */
	private static void checkMftBomValiDate(DynamicObject mftBomEntry, DynamicObject ecoBomEntry) {
		Date entryvaliddate = mftBomEntry.getDate("entryvaliddate");
		Date entryinvaliddate = mftBomEntry.getDate("entryinvaliddate");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if (sdf.format(entryvaliddate).compareTo(sdf.format(entryinvaliddate)) > 0) {
			String bomNumber = getBomNumber(mftBomEntry.getLong("bomid"));
			String materialNumber = getMaterialNumber(mftBomEntry, "entrymaterialid");
			// A fresh map serves only this one lookup.
			Map<String, Object> cacheMap = new HashMap<String, Object>(16);
			String ecoBillNumber = getEcoBillNo(ecoBomEntry.getLong("ecobomid"), cacheMap);
			String errorStr = "";
			// The message names the component by material number, or by entry sequence when that
			// number is empty.
			if (!StringUtils.isEmpty(materialNumber)) { // 设置了组件字段
				errorStr = String.format(ResManager.loadKDString(
						"工程变更单[%1$s]对应的BOM编码[%2$s]下的组件编码[%3$s],生效时间[%4$s]大于失效时间[%5$s]",
						"EcoEstimateStatusUpdateUtils_04", "mmc-pdm-business"), ecoBillNumber, bomNumber,
						materialNumber, sdf.format(entryvaliddate), sdf.format(entryinvaliddate));
			} else {
				errorStr = String.format(ResManager.loadKDString(
						"工程变更单[%1$s]对应的BOM编码[%2$s]下的组件序号[%3$s],生效时间[%4$s]大于失效时间[%5$s]",
						"EcoEstimateStatusUpdateUtils_05", "mmc-pdm-business"), ecoBillNumber, bomNumber,
						mftBomEntry.getLong("entryseq"), sdf.format(entryvaliddate), sdf.format(entryinvaliddate));
			}
			throw new KDBizException(errorStr);
		}
	}

	/**
	 * Loads only id and number of the manufacturing BOM for the error message.
	 */
	private static String getBomNumber(Long bomId) {
		DynamicObject bom = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom", "id,number");
		return bom.getString("number");
	}

	/**
	 * 获取要被关联行
	 * 
	 * @param ecoBomEntryIdSet
	 * @param cacheAllRefIdMap
	 * @return
	 */
	public static Map<Long, DynamicObject> getKeyEcoBomEntry(Set<Long> ecoBomEntryIdSet,
			Map<Long, Set<Long>> cacheAllRefIdMap) {

		// For each entry id, loads its linked rows and picks the key row with
		// findKeyDynamicObject. Every id in that linked set maps to the same key, so later
		// requested ids in the set reuse it without another load.
		Map<Long, DynamicObject> dataMap = new HashMap<Long, DynamicObject>(ecoBomEntryIdSet.size());

		Map<Long, DynamicObject> allDataMap = new HashMap<Long, DynamicObject>(ecoBomEntryIdSet.size());
		for (Long ecoBomEntryId : ecoBomEntryIdSet) {
			DynamicObject keyDy = allDataMap.get(ecoBomEntryId);// 关联的数据
			if (keyDy != null) {
				dataMap.put(ecoBomEntryId, keyDy);
				continue;
			}
			// When the linked set is empty, the entry is treated as linked only to itself.
			Set<Long> allIdSet = getAllEcoBomEntryIdSet(ecoBomEntryId, cacheAllRefIdMap);
			if (allIdSet == null || allIdSet.isEmpty()) {
				allIdSet = new HashSet<Long>(16);
				allIdSet.add(ecoBomEntryId);
			}

			DynamicObject[] dycoll = getAllEcoBomEntryDynamicObject(allIdSet); // 需要走组或者refno的情况
			keyDy = findKeyDynamicObject(dycoll);
			dataMap.put(ecoBomEntryId, keyDy);

			// 加入 allDataMap key为dycoll里面的
			for (Long id : allIdSet) {
				// Records the key for every linked id, not only for the requested one.
				allDataMap.put(id, keyDy);
			}
		}
		return dataMap;
	}

	/**
	 * Picks the key row in priority order. A single row is its own key. Otherwise the first
	 * reference-key row is taken, or, if it has a group number, that group's key row in the same
	 * BOM. Then comes the first group-key row, then the first mode "B" row, then the first row.
	 * The array must not be empty.
	 */
	public static DynamicObject findKeyDynamicObject(DynamicObject[] dycoll) {

		// 如果只有一行
		int size = dycoll.length;
		if (size == 1) {
			return dycoll[0];
		}

		// Example: row a is a reference key in group G of BOM 7 and row b is the group key of G in
		// BOM 7, so the result is b.
		DynamicObject keyDy = null;
		// 找 按refno的
		for (int i = 0; i < size; i++) {

			DynamicObject entry = dycoll[i];
			if (!entry.getBoolean("refkey"))
			{
				continue;
			}
			// 如果是组，那就找组的
			String groupNo = entry.getString("entrygroupno");
			// A grouped reference key defers to its group's key row so the whole group follows one
			// time.
			if (!PlatformUtils.isNullString(groupNo)) {
				String groupKeyString = PlatformUtils.getUnionString(entry.getLong("ecobomid"), groupNo);
				keyDy = findGroupKeyDynamicObject(dycoll, groupKeyString);
				// Without a matching group key, the reference-key row itself is used.
				if (keyDy == null) {
					// 找不到 那就是本身（出错了）
					keyDy = entry;
				}
			} else {
				keyDy = entry;
			}
			break;
		}
		// 这个只用于组的
		if (keyDy == null) {
			// 找 按组的,附近一个相同的
			for (int i = 0; i < size; i++) {
				// Reached only when no row has refkey set.
				DynamicObject entry = dycoll[i];
				if (entry.getBoolean("groupkey")) {
					keyDy = entry;
					break;
				}
			}
		}
		// 找 按默认替换的
		if (keyDy == null) {
			// Then the first replacement row is used.
			for (int i = 0; i < size; i++) {
				DynamicObject entry = dycoll[i];
				String entrymode = entry.getString("entrymode");
				if ("B".equals(entrymode)) {
					keyDy = entry;
					break;
				}
			}
		}
		// With no flags and no replacement row, the first loaded row decides; which row that is
		// depends on load order.
		if (keyDy == null) { // 取第一个吧
			keyDy = dycoll[0];
		}
		return keyDy;
	}

	/**
	 * 获取同一个工程变更单的数据
	 * 
	 * @param dycoll
	 * @param groupKeyString
	 * @return
	 */
	public static DynamicObject findGroupKeyDynamicObject(DynamicObject[] dycoll, String groupKeyString) {
		// 先寻找同一个工程变更单的分组数据
		int size = dycoll.length;
		// Returns the first row whose BOM id and group number give the same union key and whose
		// groupkey is set, or null when none does.
		for (int i = 0; i < size; i++) {
			DynamicObject entry = dycoll[i];
			String groupNo = entry.getString("entrygroupno");
			if (!PlatformUtils.isNullString(groupNo)) {
				String groupKeyString2 = PlatformUtils.getUnionString(entry.getLong("ecobomid"), groupNo);
				if (groupKeyString2.equals(groupKeyString) && entry.getBoolean("groupkey")) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * 根据ecoBomEntryId，查找需要联动修改数据的ECO行
	 * 
	 * @param ecoBomEntryId
	 * @param cacheAllRefIdMap
	 * @return
	 */
	public static Set<Long> getAllEcoBomEntryIdSet(Long ecoBomEntryId, Map<Long, Set<Long>> cacheAllRefIdMap) {
		// Serves the linked id set from the caller's map when present, otherwise computes and
		// stores it. A null map computes on every call.
		Set<Long> allRefIdSet = null;
		if (cacheAllRefIdMap != null) {
			allRefIdSet = cacheAllRefIdMap.get(ecoBomEntryId);
			if (allRefIdSet != null) {
				return allRefIdSet;
			}
		}
		Set<Long> ecoBomEntryIdSet = new HashSet<Long>(16);
		ecoBomEntryIdSet.add(ecoBomEntryId);
		allRefIdSet = getAllEcoBomEntryIdSet(ecoBomEntryIdSet);
		if (cacheAllRefIdMap != null) {
			cacheAllRefIdMap.put(ecoBomEntryId, allRefIdSet);
		}
		return allRefIdSet;
	}

	/**
	 * 根据分录的ID列表查询所有需要关联的行的数据
	 * 
	 * @param ecoBomEntryIdSet
	 * @return
	 */
	public static Set<Long> getAllEcoBomEntryIdSet(Set<Long> ecoBomEntryIdSet) {
		// Builds the linked set in three passes. First come the given rows with their replacement
		// partners and group mates, collecting their reference numbers. Second comes every row
		// carrying those numbers. Third, each newly reached row that has a group number adds its
		// own partners and group mates. Reference numbers found in the third pass are not
		// followed.
		if (PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
			return new HashSet<Long>(16);
		}
		// Example: e1 in group G with reference R brings group mate e2; R also sits on e5 in group
		// H of another BOM, so e5 and its group mate e6 join.
		Set<Long> allEcoBomEntryIdSet = new HashSet<Long>(64);
		Set<String> refNoSet = new HashSet<String>(16);
		// Each query result is closed by try-with-resources.
		try (
				DataSet ds = genEcoBomDataByEntryId(ecoBomEntryIdSet)) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				Long ecobomentryid = arow.getLong("ecobomentryid");
				String refno = arow.getString("refno");

				Long ecobomentryid2 = arow.getLong("ecobomentryid2");
				String refno2 = arow.getString("refno2");

				Long ecobomentryid3 = arow.getLong("ecobomentryid3");
				String refno3 = arow.getString("refno3");

				allEcoBomEntryIdSet.add(ecobomentryid);
				if (!PlatformUtils.isNullLong(ecobomentryid2)) {
					allEcoBomEntryIdSet.add(ecobomentryid2);
				}
				if (!PlatformUtils.isNullLong(ecobomentryid3)) {
					allEcoBomEntryIdSet.add(ecobomentryid3);
				}

				if (!PlatformUtils.isNullString(refno)) {
					refNoSet.add(refno);
				}
				if (!PlatformUtils.isNullString(refno2)) {
					refNoSet.add(refno2);
				}
				if (!PlatformUtils.isNullString(refno3)) {
					refNoSet.add(refno3);
				}
			}
		}
		
		// Filled in the second pass with rows that carry a group number and can have group mates
		// of their own.
		Set<Long> refNoEcoBomEntryIdSet = new HashSet<Long>(16);
		if (refNoSet != null && !refNoSet.isEmpty()) {
			try (
					DataSet ds = genEcoBomDataByRefNo(refNoSet)) {
				while (ds.hasNext()) {
					Row arow = ds.next();
					Long ecobomentryid = arow.getLong("ecobomentryid");
					// Rows already present are not expanded again, which keeps the third pass to
					// newly reached rows.
					if (allEcoBomEntryIdSet.contains(ecobomentryid)) {
						continue;
					}
					allEcoBomEntryIdSet.add(ecobomentryid);
					String groupno = arow.getString("groupno");
					if (!PlatformUtils.isNullString(groupno)) {
						refNoEcoBomEntryIdSet.add(ecobomentryid);
					}
				}
			}
		}
		
		// Only partners and group mates are added here, so the set stops growing after this pass.
		if (refNoEcoBomEntryIdSet != null && !refNoEcoBomEntryIdSet.isEmpty()) {
			try (
					DataSet ds = genEcoBomDataByEntryId(refNoEcoBomEntryIdSet)) {
				while (ds.hasNext()) {
					Row arow = ds.next();
					Long ecobomentryid = arow.getLong("ecobomentryid");
					allEcoBomEntryIdSet.add(ecobomentryid);

					Long ecobomentryid2 = arow.getLong("ecobomentryid2");
					Long ecobomentryid3 = arow.getLong("ecobomentryid3");
					
					if (!PlatformUtils.isNullLong(ecobomentryid2)) {
						allEcoBomEntryIdSet.add(ecobomentryid2);
					}
					if (!PlatformUtils.isNullLong(ecobomentryid3)) {
						allEcoBomEntryIdSet.add(ecobomentryid3);
					}
				}
			}
		}
		return allEcoBomEntryIdSet;
	}

	/**
	 * 根据关联分录数据
	 * 
	 * @param ecoBomEntryIdSet
	 * @return
	 */
	public static DynamicObject[] getAllEcoBomEntryDynamicObject(Set<Long> ecoBomEntryIdSet) {
		// Loads full entry rows with the fields listed in getEcoBomEntryDataSelectProperties; any
		// field read on these rows elsewhere must be in that list.
		QFilter filter = new QFilter("entryid", "in", ecoBomEntryIdSet);
		String selectProperties = getEcoBomEntryDataSelectProperties();
		return BusinessDataServiceHelper.load("pdm_ecobom_entryf7", selectProperties, new QFilter[] { filter });
	}

	/**
	 * 根据变更单主表的ID列表，获取对应的变更单分录ID列表
	 * 
	 * @param ecoBomIdSet
	 * @return
	 */
	public static Set<Long> getEcoBomEntryById(Set<Long> ecoBomIdSet) {
		// Returns the entry ids of the given change BOMs, or an empty set when none were loaded.
		QFilter filter = new QFilter("ecobomid", "in", ecoBomIdSet);
		DynamicObject[] coll = BusinessDataServiceHelper.load("pdm_ecobom_entryf7", "entryid", new QFilter[] { filter });
		Set<Long> ecoBomEntryIdSet = new HashSet<Long>(16);
		if (coll == null || coll.length < 1) {
			return ecoBomEntryIdSet;
		}
		for (int i = 0; i < coll.length; i++) {
			ecoBomEntryIdSet.add(coll[i].getLong("entryid"));
		}
		return ecoBomEntryIdSet;
	}

	/**
	 * 获取变更单字段
	 * 
	 * @return
	 */
	private static String getECOBillSelectFields() {
		// Bill header and parent entry fields read by getEcoPEntry, addEcoLog, checkEcoIsAudit,
		// getEcoBillNo and updateMftBomData.
		StringBuilder sb = new StringBuilder();
		sb.append("id  ");
		sb.append(",org  ");

		sb.append(",billno  ");
		sb.append(",name  ");
		sb.append(",billstatus  ");

		// 父分录字段
		sb.append(",pentry.ecobomid  ");
		sb.append(",pentry.id ");
		sb.append(",pentry.pentrybom ");
		sb.append(",pentry.ecotype ");

		// 产品线物料
		sb.append(",pentry.proentrymaterial ");
		return sb.toString();
	}

	/**
	 * 获取变更单中维护的关联组件行
	 * 
	 * @param changeBill
	 * @param ecoBomId
	 * @return
	 */
	public static DynamicObject getEcoPEntry(DynamicObject changeBill, Long ecoBomId) {
		// Returns the first parent entry pointing to the change BOM, or null when the bill does
		// not list it.
		DynamicObjectCollection pcoll = changeBill.getDynamicObjectCollection("pentry");
		for (int i = 0; i < pcoll.size(); i++) {
			DynamicObject entry = pcoll.get(i);
			if (ecoBomId.equals(entry.getLong("ecobomid"))) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * 根据ECN分录Id列表查询找到唯一的ECN主数据表
	 * 
	 * @param ecoBomIdSet
	 * @return
	 */
	public static DynamicObject[] getEcoChangeBillData(Set<Long> ecoBomIdSet) {
		// Loads every bill with a parent entry pointing to any of the change BOMs. Single-id
		// callers read element 0.
		QFilter filter = new QFilter("pentry.ecobomid", "in", ecoBomIdSet);
		QFilter[] qFilters = new QFilter[] { filter };
		return BusinessDataServiceHelper.load("pdm_bom_eco", getECOBillSelectFields(), qFilters);
	}

	/**
	 * Fields of pdm_ecobom_entryf7 rows. findKeyDynamicObject, the status and time updates, the
	 * breakpoint flags and the log entries all read from this list.
	 */
	private static String getEcoBomEntryDataSelectProperties() {
		StringBuilder sb = new StringBuilder();
		sb.append(" entryid ");
		sb.append(",entrymode ");
		sb.append(",entrymaterial ");
		sb.append(",entryunit ");
		sb.append(",tranqty ");
		sb.append(",transtartdate ");
		sb.append(",acttime ");
		sb.append(",entryvaliddate ");
		sb.append(",entryinvaliddate ");
		sb.append(",entryqtynumerator ");
		sb.append(",entryqtydenominator ");
		sb.append(",entryfixscrap ");
		sb.append(",entryscraprate ");
		sb.append(",entryconfiguredcode ");
		sb.append(",entryqtytype ");
		sb.append(",entryauxproperty ");
		sb.append(",bomentry ");
		sb.append(",entrybomentryid ");
		sb.append(",ecobomid ");
		sb.append(",entrygroupno ");
		sb.append(",entryrefno ");
		sb.append(",estimatestatus ");
		sb.append(",esremark ");
		sb.append(",groupkey ");
		sb.append(",refkey ");
		sb.append(",continuouspoint ");
		sb.append(",iscanestimate ");
		return sb.toString();
	}

	/**
	 * True when another group-key row exists under the same parent entry and group number. Rows
	 * whose ids are in includeIdSet do not count; a null set excludes nothing.
	 */
	public static boolean checkHasGroupKey(Long pentryId, String groupNo, Set<Long> includeIdSet) {
		StringBuilder sb = new StringBuilder();
		sb.append(" select");
		sb.append(" a.fentryid as fecobomentryid ");
		sb.append(" from t_fmm_ecobomentry a ");
		sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
		sb.append(" where  b.fentryid = ? ");
		sb.append(" and  a.fentrygroupnos = ? ");
		sb.append(" and  a.fgroupkey = '1' ");
		boolean isfind = false;
		try (
				DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_checkHasGroupKey", scmDBRoute,
						sb.toString(), new Object[] { pentryId, groupNo })) {
			for (Row row : ds) {
				Long fecobomentryid = row.getLong("fecobomentryid");
				// The loop keeps reading after a match, but the result only depends on whether any
				// non-excluded row was seen.
				if (includeIdSet != null && includeIdSet.contains(fecobomentryid)) {
					continue;
				}
				isfind = true;
			}
		}
		return isfind;
	}

	/**
	 * Same check for reference keys across all BOMs carrying the number, without any status
	 * filter.
	 */
	public static boolean checkHasRefKey(String refno, Set<Long> includeIdSet) {
		StringBuilder sb = new StringBuilder();
		sb.append(" select ");
		sb.append(" a.fentryid as fecobomentryid ");
		sb.append(" from t_fmm_ecobomentry a ");
		sb.append(" where  a.fentryrefnos = ? ");
		sb.append(" and  a.frefkey = '1' ");
		boolean isfind = false;
		try (
				DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_checkHasRefKey", scmDBRoute,
						sb.toString(), new Object[] { refno })) {
			for (Row row : ds) {
				Long fecobomentryid = row.getLong("fecobomentryid");
				if (includeIdSet != null && includeIdSet.contains(fecobomentryid)) {
					continue;
				}
				isfind = true;
			}
		}
		return isfind;
	}

	/**
	 * 对应的关联行
	 * 
	 * @param mftBomEntryIdSet
	 * @param ecoBillId
	 * @return
	 */
	public static Map<String, Object> getEcnBomEntryNoEnd(Set<Long> mftBomEntryIdSet, Long ecoBillId) {

		// Finds a change entry whose status is not "C", touches one of the BOM entries and belongs
		// to another bill. It returns that bill's number, a description of the entry and the BOM
		// entry id. Only the first qualifying row is used; none yields an empty map.
		if (mftBomEntryIdSet == null || mftBomEntryIdSet.isEmpty()) {
			return new HashMap<String, Object>(16);
		}

		Map<String, Object> refMap = new HashMap<String, Object>(16);

		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid ");
		sb.append(",h.fbillno ");

		sb.append(",d2.fbomentryid as fbomentryid ");
		sb.append(",d2.fmaterialid as fmaterialid ");
		sb.append(",d2.fentrymatid as fentrymatid ");
		sb.append(",d2.ffeaturetype as ffeaturetype ");

		sb.append(",d2.ftype as fentrytype ");
		sb.append(" from t_pdm_bom_eco h ");
		sb.append(" inner join t_pdm_bomecopentry d on h.fid = d.fid  ");
		sb.append(" inner join t_fmm_ecobomentry d2 on d2.fid = d.fecobomid  ");
		sb.append(" where  ");
		sb.appendIn("d2.fbomentryid", mftBomEntryIdSet.toArray());
		sb.append(" and d2.festimatestatus <> 'C'  ");
		try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getRefEcoBomKeyActtime", scmDBRoute, sb)) {
			for (Row row : ds) {
				Long thisEcoId = row.getLong("fid");
				// Rows of the bill given as ecoBillId are skipped; a null id skips nothing.
				if (ecoBillId != null && thisEcoId.equals(ecoBillId)) {
					continue;// 本单的忽略
				}
				String ecoBillNo = row.getString("fbillno");
				String fentrytype = row.getString("fentrytype");
				String entrydesc = ""; // 分录描述
				// Type "A" rows are described by material number, other rows by feature type name.
				if ("A".equals(fentrytype)) {
					Long fmaterialid = row.getLong("fmaterialid");
					// A zero or missing material id falls back to the entry material through
					// MaterialQueryHelper. Otherwise the number comes from the master material of
					// the MaterialMftQueryHelper record.
					if (fmaterialid == null || fmaterialid.equals(0L)) {
						fmaterialid = row.getLong("fentrymatid");
						// 变更物料
						DynamicObject material = MaterialQueryHelper.getDataCacheByID(fmaterialid);
						entrydesc = material.getString("number");
					} else {
						// 产品线
						DynamicObject material = MaterialMftQueryHelper.getDataCacheByID(fmaterialid);
						entrydesc = material.getDynamicObject("masterid").getString("number");
					}
				} else {
					Long ffeaturetype = row.getLong("ffeaturetype");
					DynamicObject ft = BusinessDataServiceHelper.loadSingleFromCache(ffeaturetype,
							"mpdm_featuretype");
					entrydesc = ft.getString("name");
				}
				refMap.put("ecobillno", ecoBillNo);
				refMap.put("entrydesc", entrydesc);
				refMap.put("bomentryid", row.getLong("fbomentryid"));
				// Stops after the first qualifying row.
				break;
			}
		}

		return refMap;
	}

	/**
	 * 获取引用pentryId同组的组号行，排除指定的变更分录
	 * 
	 * @param pentryIdSet
	 * @param excludeBomEntryIdSet
	 * @param noGroupNoEntryIdSet
	 * @return
	 */
	public static Map<String, Map<String, String>> getOtherGroupNos(Set<Long> pentryIdSet,
			Set<Long> excludeBomEntryIdSet, Set<Long> noGroupNoEntryIdSet) {
		// Returns entry mode ("A" or "E") → (PlatformUtils.getUnionString(parent entry id, group
		// number) → implementation time as "yyyy-MM-dd HH:mm:ss", or "" when unset). Rows in
		// excludeBomEntryIdSet, which must be non-null, or in noGroupNoEntryIdSet are left out.
		if (pentryIdSet == null || pentryIdSet.isEmpty()) {
			return new HashMap<String, Map<String, String>>(16);
		}
		Map<String, Map<String, String>> typeMap = new HashMap<String, Map<String, String>>(16);
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" b.fentryid as fpentryid ");
		sb.append(",a.fentryid as fecobomentryid ");
		sb.append(",a.fentrymode as fentrymode ");
		sb.append(",a.fentrygroupnos as fentrygroupno ");
		sb.append(",a.facttime as facttime ");
		sb.append(" from t_fmm_ecobomentry a ");
		sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
		sb.append(" where  ");
		sb.appendIn("b.fentryid", pentryIdSet.toArray());
		sb.append(" and a.fentrymode in('A','E') ");
		sb.append(" and a.fentrygroupnos <> ' ' ");

		// One formatter serves every row of this call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "getOtherGroupNos", scmDBRoute, sb)) {
			for (Row row : ds) {
				Long fpentryid = row.getLong("fpentryid"); 
				Long fecobomentryid = row.getLong("fecobomentryid");
				// Skipped rows never reach the map, so their group numbers count as unused.
				if (excludeBomEntryIdSet.contains(fecobomentryid)) {
					// 指定的变更单直接忽略
					continue;
				}
				if (noGroupNoEntryIdSet != null && noGroupNoEntryIdSet.contains(fecobomentryid)) {
					continue;
				}
				String fentrygroupno = row.getString("fentrygroupno");
				if (StringUtils.isEmpty(fentrygroupno)) {
					continue;
				}
				String fentrymode = row.getString("fentrymode"); // A-E
				Date facttime = row.getDate("facttime");
				Map<String, String> refMap = typeMap.get(fentrymode);
				if (refMap == null) {
					refMap = new HashMap<String, String>(16);
				}
				// A later row with the same parent entry and group number replaces the earlier
				// time text.
				refMap.put(PlatformUtils.getUnionString(fpentryid, fentrygroupno), facttime == null ? "" : sdf.format(facttime));
				typeMap.put(fentrymode, refMap);
			}
		}
		return typeMap;
	}

	/**
	 * Copies every entry into toMap, replacing values under duplicate keys; a null or empty source
	 * changes nothing.
	 */
	public static void addToMap(Map<String, String> fromMap, Map<String, String> toMap) {

		if (fromMap == null || fromMap.isEmpty()) {
			return;
		}
		for (Map.Entry<String, String> entrys : fromMap.entrySet()) {
			toMap.put(entrys.getKey(), entrys.getValue());
		}
	}

	/**
	 * For each given mode "E" row with a positive bomentry, finds other rows with the same
	 * bomentry value, mode "A", status not "C" and an audited bill. Result: source row id → those
	 * target row ids.
	 */
	public static Map<Long, Set<Long>> getContinuityEcnIdMap(Set<Long> ecoBomEntryIdSet) {

		if (PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
			return new HashMap<Long, Set<Long>>(16);
		}
		String algoKey = EcoUtils.class.getName() + "_getContinuityEcnIdSet";
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select b.fentryid as fecobomentryid ");
		sb.append(" ,a.fentryid as fsourceecobomentryid ");
		sb.append(" from t_fmm_ecobomentry a ");
		// Targets are matched on fbomentry across all change BOMs, not only within the source's
		// BOM.
		sb.append(
				" inner join t_fmm_ecobomentry b on a.fbomentry = b.fbomentry and a.fentryid <> b.fentryid ");
		sb.append(" inner join t_pdm_bomecopentry c on b.fid = c.fecobomid  ");
		// b所属变更单必须已审核
		sb.append(" inner join t_pdm_bom_eco d on d.fid = c.fid ");

		sb.append(" where ");
		sb.appendIn("a.fentryid", ecoBomEntryIdSet.toArray());
		// Only targets on audited bills can form a breakpoint chain.
		sb.append(" and d.fbillstatus = 'C' ");
		sb.append(" and b.festimatestatus <> 'C' ");
		sb.append(" and a.fbomentry > 0 ");
		sb.append(" and a.fentrymode in('E') ");
		sb.append(" and b.fentrymode in('A') ");

		Map<Long, Set<Long>> ecnMap = new HashMap<Long, Set<Long>>(16);// ECN行,id
		try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb)) {
			while (ds.hasNext()) {

				Row arow = ds.next();
				Long fecobomentryid = arow.getLong("fecobomentryid");

				// 如果目前的分录的ECN中包含此ECN，则不往下走
				if (ecoBomEntryIdSet.contains(fecobomentryid)) {
					// A target that is itself in the input set is handled as a source, not as a
					// target.
					continue;
				}

				Long fsourceecobomentryid = arow.getLong("fsourceecobomentryid");
				Set<Long> entryIdSet = ecnMap.get(fsourceecobomentryid);
				if (entryIdSet == null) {
					entryIdSet = new HashSet<Long>(16);
				}
				entryIdSet.add(fecobomentryid);
				ecnMap.put(fsourceecobomentryid, entryIdSet);
			}
		}
		return ecnMap;
	}

	/**
	 * 更新连续断点数据
	 * 
	 * @param updateList
	 * @param fromType
	 * @param execEndIdSet
	 */
	public static List<DynamicObject> updateContinuityPointEcnData(List<DynamicObject> updateList, String fromType,
			Set<Long> execEndIdSet) {

		// Returns null when the ECNOpeContinuesPoint parameter is off, when no source has targets,
		// or when no target row loads. Otherwise it edits targets, appends the changed ones to
		// updateList for the caller's save, saves its own logs, and returns the targets whose
		// linked rows must be updated too.
		Set<Long> ecoBomEntryIdSet = new HashSet<Long>(updateList.size());
		boolean isOpenCP = PdmParamSetHelper.getBooleanParamValue("ECNOpeContinuesPoint");
		// 如果不开启连续断点,则不往下走
		if (!isOpenCP) {
			return null;
		}

		for (DynamicObject dy : updateList) {
			ecoBomEntryIdSet.add(dy.getLong("entryid"));
		}
		// A null set is replaced, so duplicate checks still work within this call.
		if (execEndIdSet == null) {
			execEndIdSet = new HashSet<Long>(16);
		}
		// Only rows in updateList with entrymode "E" can be sources.
		Map<Long, Set<Long>> ecnMap = getContinuityEcnIdMap(ecoBomEntryIdSet);
		if (ecnMap == null || ecnMap.isEmpty()) {
			return null;
		}

		// All targets are loaded in one batch and looked up by entry id below.
		Set<Long> continuityEcnEntryIdSet = new HashSet<Long>(16);
		for (Map.Entry<Long, Set<Long>> ecns : ecnMap.entrySet()) {
			Set<Long> ecnsEntryIdSet = ecns.getValue();
			continuityEcnEntryIdSet.addAll(ecnsEntryIdSet);
		}
		DynamicObject[] conEcns = getAllEcoBomEntryDynamicObject(continuityEcnEntryIdSet);
		if (conEcns == null || conEcns.length < 1) {
			return null;
		}
		Map<Long, DynamicObject> conEcnMap = new HashMap<Long, DynamicObject>(conEcns.length);
		for (DynamicObject ecn : conEcns) {
			conEcnMap.put(ecn.getLong("entryid"), ecn);
		}

		// 连续断点更新为B
		// 断点的断开标记处理--不是连续断点的更新判断下断开标记行，如果是断点的，，而且非C，则赋值为C否则不变，后面再细原因

		List<DynamicObject> pointList = new ArrayList<DynamicObject>(16); // 连续断点的处理
		// Remark for targets completed because their source is "C"; the second remark is for
		// targets moved one second earlier.
		String esremark = ResManager.loadKDString("连续强断更新为评估完成,对应ECN单号[%1$s],组件[%2$s]",
				"EcoEstimateStatusUpdateUtils_02", "mmc-pdm-business");
		String esremark2 = ResManager.loadKDString("非连续强断更新前一连续断点的实施时间为(-1)秒,对应ECN单号[%1$s],组件[%2$s]",
				"EcoEstimateStatusUpdateUtils_06", "mmc-pdm-business");
		// A manual evaluation end uses its own wording for completed targets.
		if ("handEstimateEnd".equals(fromType)) {
			esremark = ResManager.loadKDString(
					"手工评估完毕,连续强断更新为评估完成,对应ECN单号[%1$s],组件[%2$s]", "EcoEstimateStatusUpdateUtils_03",
					"mmc-pdm-business");
		}
		List<DynamicObject> ecoRecordLogList = new ArrayList<DynamicObject>(16);
		Map<Long, DynamicObject> ecoRecordLogMap = new HashMap<Long, DynamicObject>(16);
		// Caches bill numbers by change BOM id for the remarks.
		Map<String, Object> cacheMap = new HashMap<String, Object>(16);// 用于缓存变更单的编号,用于提示单号显示
		List<DynamicObject> addContinuityUpList = new ArrayList<DynamicObject>(16);
		Map<Long, DynamicObject> ecoBillMap = new HashMap<Long, DynamicObject>(16);
		Map<Long, DynamicObject> ecoTypeMap = new HashMap<Long, DynamicObject>(16);
		// Guards against handling a target twice in this call when several sources point to it.
		Set<Long> currentExecSet = new HashSet<Long>(16);
		for (DynamicObject dy : updateList) {
			Long sourceEcoEntryId = dy.getLong("entryid");

			// Sources without targets are passed over.
			Set<Long> ecnsEntryIdSet = ecnMap.get(sourceEcoEntryId);
			if (PlatformUtils.isNullSet(ecnsEntryIdSet)) {
				continue;
			}

			// The source's status decides which branch handles its targets.
			String estimatestatus = dy.getString("estimatestatus");

			// A=B、B=D,A（A,B）=E，B=F，A=B（目标行）、B=D（产生断点），B（E）产生连续断点，如果B 的评估状态变更为C，那么E也要变更为C
			Date acttime = PlatformUtils.addSecond(dy.getDate("acttime"), -1); // 往前挪一秒

			// Each target's candidate time is one second before the source's time: a source at
			// 08:00:00 gives 07:59:59.
			for (Long targetEcoEntryId : ecnsEntryIdSet) {

				// Targets that are also sources in this batch are left to their own updates.
				if (ecoBomEntryIdSet.contains(targetEcoEntryId)) {
					continue;
				}
				if (!currentExecSet.add(targetEcoEntryId)) {
					continue;
				}
				// Targets already handled elsewhere in the chain are skipped. Targets placed in
				// pointList are removed from this set again below.
				if (!execEndIdSet.add(targetEcoEntryId)) {
					// 已经处理过
					continue;
				}

				// A target that did not load is skipped.
				DynamicObject targetEcnEntry = conEcnMap.get(targetEcoEntryId);
				if (targetEcnEntry == null)
					continue; // 目标行不存在
				// Completed targets stay as they are.
				if ("C".equals(targetEcnEntry.getString("estimatestatus")))
					continue; // 已经是评估完毕

				Long ecoBomId = targetEcnEntry.getLong("ecobomid");
				// 获取对应的变更单
				DynamicObject ecoBill = getEcoBillDynamicObject(ecoBomId, ecoBillMap);

				// 获取变更类型
				DynamicObject ecoType = getEcoType(ecoBill, ecoBomId, ecoTypeMap);

				// 是否调整实施时间
				boolean isAdjustActTime = isAdjustActTime(ecoType);

				// == C 的情况
				if ("C".equals(estimatestatus)) {
					// 判断是否是断点的源头数据,
					// 判断实施时间是否一样,如果一样则过,不一样则往前挪一秒进行处理
					boolean isSameActtime = chkIsSameActtime(targetEcnEntry, acttime);
					// Source "C" branch. A target already at the shifted time and flagged "B"
					// needs nothing. An "A"-flagged target of a "C"-flagged source only gets
					// iscanestimate set. Any other target has an "A" flag turned into "B", takes
					// the shifted time if its type allows, and goes into pointList. Every target
					// not skipped ends in status "C".
					if (isSameActtime && isContinuousB(targetEcnEntry)) {
						continue; // 无需再处理了
					}

					// 如果源头中 断开标记非B并且断点标记为C,则不走后面的,A标记则置上标记, iscanestimate
					if (isContinuousA(targetEcnEntry) && isContinuousC(dy)) {
						// This target is completed without joining pointList, so its linked rows
						// are not updated.
						targetEcnEntry.set("iscanestimate", true);
					} else {
						String ecnBillno = getEcoBillNo(dy.getLong("ecobomid"), cacheMap);
						String materialnumber = getMaterialNumber(dy, "entrymaterial");

						// 断开标记为A时，将其改为B
						if (isContinuousA(targetEcnEntry)) {
							// "B" marks a target already moved by this step; the check above
							// relies on it to avoid repeating the move.
							targetEcnEntry.set("continuouspoint", "B");
						}
						Date oldActtime = targetEcnEntry.getDate("acttime");
						if (isAdjustActTime) {
							targetEcnEntry.set("acttime", acttime);
							targetEcnEntry.set("esremark", String.format(esremark, ecnBillno, materialnumber));
						}
						// Removing the id lets updateRefDataByPoint process this target's linked
						// rows.
						pointList.add(targetEcnEntry);
						// 清除，后面重新执行当前的断点行，只有更新
						execEndIdSet.remove(targetEcoEntryId);

						// A log is written only when the stored time differed from the shifted
						// one, and only if the bill has a matching parent entry.
						if (!isSameActtime) {
							DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);
							String logremark = targetEcnEntry.getString("esremark");
							if (ecoPEntry != null) {
								addEcoLog(targetEcnEntry, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList,
										logremark, oldActtime, targetEcnEntry.getString("estimatestatus"), null);
							}
						}
					}

					// 不管实施时间一样不一样，都要赋值为C
					// 连续断点更新为C
					targetEcnEntry.set("estimatestatus", "C");
					PlatformUtils.addList(addContinuityUpList, targetEcnEntry);
				} else {
					// 如果前面B标记，越过
					if (isContinuousB(targetEcnEntry)) {
						// Source not "C": targets flagged "B" are skipped.
						continue;
					}
					// 断点标记为A，源头断点标记为C的，且源头断点评估标记为A的才需要走下面的--不然如果是是默认情况源头是A的，断点标记为C的情况，会有问题
					if (isContinuousA(targetEcnEntry) && isContinuousC(dy) && dy.getBoolean("iscanestimate")
							&& !targetEcnEntry.getBoolean("iscanestimate")) {
						// An "A"-flagged target is left alone when its "C"-flagged source has
						// iscanestimate set and the target does not.
						continue;
					}

					// 不等于C,将前面B标记，实施时间改为源头实施时间-1秒
					targetEcnEntry.set("continuouspoint", "C");
					// 如果前面评估标记置位0
					if (targetEcnEntry.getBoolean("iscanestimate")) {
						// The source's iscanestimate is cleared when the target has it set. The
						// source is in updateList, so the caller's save stores this.
						dy.set("iscanestimate", false);
					}
					// Only a target whose time differs from the shifted one is moved, logged and
					// added to pointList.
					boolean isSameActtime = chkIsSameActtime(targetEcnEntry, acttime);
					if (!isSameActtime) {
						Date oldActtime = targetEcnEntry.getDate("acttime");

						String ecnBillno = getEcoBillNo(dy.getLong("ecobomid"), cacheMap);
						String materialnumber = getMaterialNumber(dy, "entrymaterial");

						if (isAdjustActTime) {
							targetEcnEntry.set("acttime", acttime);
							targetEcnEntry.set("esremark", String.format(esremark2, ecnBillno, materialnumber));
						}
						// Added so updateRefDataByPoint carries the moved time to its linked rows;
						// the id is freed from execEndIdSet for that reason.
						pointList.add(targetEcnEntry);
						// 清除，后面重新执行当前的断点行，只有更新
						execEndIdSet.remove(targetEcoEntryId);
						if (!isSameActtime) {
							DynamicObject ecoPEntry = getEcoPEntry(ecoBill, ecoBomId);
							String logremark = targetEcnEntry.getString("esremark");
							if (ecoPEntry != null) {
								addEcoLog(targetEcnEntry, ecoBill, ecoPEntry, ecoRecordLogMap, ecoRecordLogList,
										logremark, oldActtime, targetEcnEntry.getString("estimatestatus"), null);
							}
						}
					}
					// Every target reaching this line is saved, since its flag is now "C" even
					// when its time was unchanged.
					PlatformUtils.addList(addContinuityUpList, targetEcnEntry);
				}
			}
		}
		// Appended to the caller's list so the caller's next update saves sources and targets
		// together.
		if (!addContinuityUpList.isEmpty()) {
			for (int i = 0; i < addContinuityUpList.size(); i++) {
				updateList.add(addContinuityUpList.get(i));
			}
		}
		// Logs are saved here, independently of the caller's row save.
		if (!ecoRecordLogList.isEmpty()) {
			SaveServiceHelper.save(ecoRecordLogList.toArray(new DynamicObject[ecoRecordLogList.size()]),
					OperateOption.create());
		}
		return pointList;
	}

	/**
	 * Flag helpers read continuouspoint; only an exact "B" or "C" matches the first two.
	 */
	private static boolean isContinuousB(DynamicObject ecoBomEntry) {
		String continuouspoint = ecoBomEntry.getString("continuouspoint");
		return continuouspoint != null && "B".equals(continuouspoint);
	}

	private static boolean isContinuousC(DynamicObject ecoBomEntry) {
		String continuouspoint = ecoBomEntry.getString("continuouspoint");
		return continuouspoint != null && "C".equals(continuouspoint);
	}

	/**
	 * null, the empty string and a single space all count as flag "A", so a row never given a flag
	 * behaves as "A".
	 */
	private static boolean isContinuousA(DynamicObject ecoBomEntry) {
		String continuouspoint = ecoBomEntry.getString("continuouspoint");
		return continuouspoint == null || "A".equals(continuouspoint) || "".equals(continuouspoint)
				|| " ".equals(continuouspoint);
	}

	/**
	 * 判断实施时间是否一样
	 * 
	 * @param ecoBomEntry
	 * @param newActtime
	 * @return
	 */
	private static boolean chkIsSameActtime(DynamicObject ecoBomEntry, Date newActtime) {
		// Compares to the second as "yyyy-MM-dd HH:mm:ss" text; an unset stored time never
		// matches.
		Date oldActtime = ecoBomEntry.getDate("acttime");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return (oldActtime != null && sdf.format(oldActtime).equals(sdf.format(newActtime)));
	}

	/**
	 * 获取单号
	 * 
	 * @param ecoBomId
	 * @param cacheMap
	 * @return
	 */
	private static String getEcoBillNo(Long ecoBomId, Map<String, Object> cacheMap) {
		// Caches bill numbers under the change BOM id as text; the BOM must belong to a bill.
		String ecoBomIds = String.valueOf(ecoBomId);
		if (cacheMap.containsKey(ecoBomIds)) {
			return (String) cacheMap.get(ecoBomIds);
		}
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		ecoBomIdSet.add(ecoBomId);
		DynamicObject[] ecoBills = getEcoChangeBillData(ecoBomIdSet);
		String ecoBillNo = ecoBills[0].getString("billno");
		cacheMap.put(ecoBomIds, ecoBillNo);
		return ecoBillNo;
	}

	/**
	 * 根据ecoBomId获取工程变更单据对象
	 * 
	 * @param ecoBomId
	 * @param cacheMap
	 * @return
	 */
	private static DynamicObject getEcoBillDynamicObject(Long ecoBomId, Map<Long, DynamicObject> cacheMap) {
		// Caches the first bill that references the change BOM; the BOM must belong to a bill.
		if (cacheMap.containsKey(ecoBomId)) {
			return cacheMap.get(ecoBomId);
		}
		Set<Long> ecoBomIdSet = new HashSet<Long>(16);
		ecoBomIdSet.add(ecoBomId);
		DynamicObject[] ecoBills = getEcoChangeBillData(ecoBomIdSet);
		cacheMap.put(ecoBomId, ecoBills[0]);
		return ecoBills[0];
	}

	/**
	 * 根据fieldName获取物品的编号
	 * 
	 * @param ecoBomEntry
	 * @param fieldName
	 * @return
	 */
	private static String getMaterialNumber(DynamicObject ecoBomEntry, String fieldName) {
		// Uses the entry's material number when the loaded reference has one, otherwise loads
		// bd_material by id through the cache. A null fieldName reads "entrymaterial"; an unset
		// material returns the literal text "featuretype".
		DynamicObject material = ecoBomEntry.getDynamicObject(fieldName == null ? "entrymaterial" : fieldName);
		String materialNumber = "";
		if (material != null) {
			if (material.containsProperty("number")) {
				if (material.getString("number") != null) {
					materialNumber = material.getString("number");
				}
			}
			// An empty number on the reference triggers the cache load.
			if (StringUtils.isEmpty(materialNumber)) { // 没有名称，现场加载吧
				Long materialId = material.getLong("id");
				material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material", "number");
				materialNumber = material.getString("number");
			}
			return materialNumber;
		} else {
			return "featuretype";
		}
	}

	/**
	 * Returns the number of an audited bill, other than currentECNId, with an entry of the given
	 * mode touching one of the BOM entries. Any mode other than "E", "A" or "B" matches "C". With
	 * several matches the last row read wins; none gives ""; empty input gives null.
	 */
	public static String getAduitEcnBill(Set<Long> mftBomEntrIdSet, Long currentECNId, String entryMode) {
		if (mftBomEntrIdSet == null || mftBomEntrIdSet.isEmpty()) {
			return null;
		}
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" h.fid as fecnid ");
		sb.append(",h.fbillno as fbillno ");
		sb.append(" from t_fmm_ecobomentry a ");
		sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
		sb.append(" inner join t_pdm_bom_eco h on h.fid = b.fid ");
		sb.append(" where  ");
		sb.appendIn("a.fbomentryid", mftBomEntrIdSet.toArray());
		sb.append(" and h.fbillstatus = 'C' ");

		if ("E".equalsIgnoreCase(entryMode)) {
			sb.append(" and a.fentrymode = 'E' ");
		} else if ("A".equalsIgnoreCase(entryMode)) {
			sb.append(" and a.fentrymode = 'A' ");
		} else if ("B".equalsIgnoreCase(entryMode)) {
			sb.append(" and a.fentrymode = 'B' ");
		} else {
			sb.append(" and a.fentrymode = 'C' ");
		}

		String fbillno = "";
		try (DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getAduitEcnBill", scmDBRoute, sb)) {
			for (Row row : ds) {
				Long fecnid = row.getLong("fecnid");
				// 如果目前的分录的ECN中包含此ECN，则不往下走
				if (!PlatformUtils.isNullLong(currentECNId) && currentECNId.equals(fecnid)) {
					continue;
				}
				// No early exit, so the last qualifying row decides.
				fbillno = row.getString("fbillno");
			}
		}
		return fbillno;
	}

	/**
	 * 获取同一关联号且已审核的变更单的分录,用于连续断点情况
	 * 
	 * @param refNo
	 * @param mftBomEntrIdSet
	 * @param currentECNId
	 * @return
	 */
	public static Map<Long, String> getRefNoContinuPointEcnData(String refNo, Set<Long> mftBomEntrIdSet,
			Long currentECNId) {

		// Maps BOM entry id to the number of an audited bill, other than currentECNId, having a
		// mode "A" or "E" entry with that bomentry and reference number. Empty input returns null.
		if (mftBomEntrIdSet == null || mftBomEntrIdSet.isEmpty()) {
			return null;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(" select");
		sb.append(" h.fid as fecnid ");
		sb.append(",h.fbillno as fbillno ");
		sb.append(",a.fbomentry as fbomentryid ");
		sb.append(" from t_fmm_ecobomentry a ");
		sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
		sb.append(" inner join t_pdm_bom_eco h on h.fid = b.fid ");

		// One placeholder per id: three ids give "? , ? , ?", and the reference number is bound
		// last.
		sb.append(" where a.fbomentry in ( ");

		List<Object> paramList = new ArrayList<Object>(16);
		int size = mftBomEntrIdSet.size();
		for (Long id : mftBomEntrIdSet) {
			paramList.add(id);
			sb.append(" ? ");
			// A comma is added after every placeholder except the last.
			if (paramList.size() != size) {
				sb.append(" , ");
			}
		}
		sb.append(" ) and h.fbillstatus = 'C' ");
		sb.append(" and a.fentryrefnos = ? ");
		paramList.add(refNo);

		sb.append(" and a.fentrymode in('A','E') ");
		sb.append(" and a.fentryrefnos <> ' ' ");
		Map<Long, String> refMaps = new HashMap<Long, String>(16);
		try (
				DataSet ds = DB.queryDataSet(EcoUtils.class.getName() + "_getAuditSameRefNoEcnData", scmDBRoute,
						sb.toString(), paramList.toArray())) {
			for (Row row : ds) {
				Long fecnid = row.getLong("fecnid");
				// 如果目前的分录的ECN中包含此ECN，则不往下走
				if (!PlatformUtils.isNullLong(currentECNId) && currentECNId.equals(fecnid)) {
					continue;
				}
				String fbillno = row.getString("fbillno");
				Long fbomentryid = row.getLong("fbomentryid");
				refMaps.put(fbomentryid, fbillno);
			}
		}
		return refMaps;
	}

	/**
	 * 获取ECN变更类型
	 * 
	 * @param ecoBill
	 * @param ecoBomId
	 * @param ecoTypeMap
	 * @return
	 */
	private static DynamicObject getEcoType(DynamicObject ecoBill, Long ecoBomId,
			Map<Long, DynamicObject> ecoTypeMap) {
		// Resolves the change type of the parent entry pointing to this BOM into a full
		// pdm_ecotype object, caching it by type id in ecoTypeMap. Returns null when there is no
		// parent entry or no type.
		DynamicObject pentry = getEcoPEntry(ecoBill, ecoBomId);
		DynamicObject ecoType = pentry == null ? null : pentry.getDynamicObject("ecotype"); // 变更类型
		// The type on the parent entry holds only the fields loaded with the bill, so it is
		// swapped for the cached full record.
		if (ecoType != null) {
			DynamicObject cacheData = ecoTypeMap.get(ecoType.getLong("id"));
			if (cacheData != null) {
				return cacheData;
			} else {
				// 缓存下变更类型
				Long ecoTypeId = ecoType.getLong("id");
				ecoType = getEcoTypeFromCache(ecoTypeId, ecoTypeMap);
				ecoTypeMap.put(ecoTypeId, ecoType);
			}
		}
		return ecoType;
	}

	/**
	 * Packs the row's dates, modes and bill data for ActTimeValidataBusiness. The after entry id
	 * is looked up only for replacement rows of audited bills and is 0 otherwise.
	 */
	private static ActTimeBean genActtimeBean(DynamicObject ecoBomEntry, DynamicObject ecoBill,
			DynamicObject[] refDyColl) {

		Date actTime = ecoBomEntry.getDate("acttime");
		Date entryValidDate = ecoBomEntry.getDate("entryvaliddate");
		Date entryInValidDate = ecoBomEntry.getDate("entryinvaliddate");
		String entrymode = ecoBomEntry.getString("entrymode");
		Long mftBomEntryId = ecoBomEntry.getLong("entrybomentryid");
		Long mftBomEntryAfterId = 0L;
		// 是替换且变更单已审核的才找变更后的分录
		if ("B".equals(entrymode)) {
			// For replacement rows, the new entry is looked up only when the bill's status is "C".
			if ("C".equals(ecoBill.getString("billstatus"))) {
				// 获取替换后的分录
				mftBomEntryAfterId = getMftBomEntryAfterId(ecoBomEntry, refDyColl);
			}
		}
		// An unset entry material is passed as id 0.
		Long materialId = ecoBomEntry.getDynamicObject("entrymaterial") == null ? 0L
				: ecoBomEntry.getDynamicObject("entrymaterial").getLong("id");
		return new ActTimeBean(actTime, entryValidDate, entryInValidDate, mftBomEntryId, mftBomEntryAfterId,
				ecoBill.getLong("id"), ecoBill.getString("billno"), entrymode, ecoBill.getString("billstatus"), materialId);
	}

	/**
	 * 获取变更行的变更后的分录
	 * 
	 * @param ecoBomEntry
	 * @param refDyColl
	 * @return
	 */
	private static Long getMftBomEntryAfterId(DynamicObject ecoBomEntry, DynamicObject[] refDyColl) {
		// Finds the new entry of a replacement: the first other row in refDyColl of the same
		// change BOM with the same old entry supplies its bomentry. Failing that,
		// getMftBomEntryIdMap is queried, and a missing key yields null.
		Long mftBomEntryId = ecoBomEntry.getLong("entrybomentryid");
		Long id = ecoBomEntry.getLong("entryid");
		Long mftBomEntryAfterId = 0L;
		for (int i = 0; i < refDyColl.length; i++) {
			DynamicObject updateDy = refDyColl[i];
			Long ecoBomId = updateDy.getLong("ecobomid");
			// Rows from other change BOMs cannot be the partner.
			if (!ecoBomId.equals(ecoBomEntry.getLong("ecobomid"))) {
				continue;// 不是同一个变更单的跳过
			}
			if (!mftBomEntryId.equals(updateDy.getLong("entrybomentryid"))) {
				continue;// 不是相同的分录行
			}
			if (id.equals(updateDy.getLong("entryid"))) {
				continue;// 是相同的变更分录行
			}
			mftBomEntryAfterId = updateDy.getLong("bomentry");
			break;
		}
		// Falls back to the database when the in-memory rows hold no partner or the partner's
		// bomentry is 0.
		if (mftBomEntryAfterId == null || mftBomEntryAfterId.equals(0L)) {
			Set<Long> ecoBomEntryIdSet = new HashSet<Long>(16);
			ecoBomEntryIdSet.add(ecoBomEntry.getLong("entryid"));
			Map<Long, Long> afterMap = getMftBomEntryIdMap(ecoBomEntryIdSet);
			mftBomEntryAfterId = afterMap == null ? Long.valueOf(0L) : afterMap.get(mftBomEntryId);
		}
		return mftBomEntryAfterId;
	}

	/**
	 * 找替换后的bom分录行
	 * 
	 * @param ecoBomEntryIdSet
	 * @return 变更前的分录和变更后的分录的一一对应的map
	 */
	public static Map<Long, Long> getMftBomEntryIdMap(Set<Long> ecoBomEntryIdSet) {
		// Pairs each given mode "B" row's old BOM entry with the bomentry of its mode "C" partner
		// in the same change BOM, keyed by the old entry id; duplicate old entries keep the last
		// pair.
		if (PlatformUtils.isNullSet(ecoBomEntryIdSet)) {
			return new HashMap<Long, Long>(16);
		}
		String algoKey = EcoUtils.class.getName() + "_getMftBomEntryIdMap";
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select b.fbomentryid as mftbomentryid ");
		sb.append(" ,b.fbomentry as mftbomentryafterid ");
		sb.append(" from t_fmm_ecobomentry a ");
		// Same partner rule as the b join in genEcoBomDataByEntryId, limited here to B→C pairs.
		sb.append(
				" inner join t_fmm_ecobomentry b on a.fid = b.fid and a.fbomentryid = b.fbomentryid and a.fentryid <> b.fentryid and a.fbomentryid > 0  ");
		sb.append(" where ");
		sb.appendIn("a.fentryid", ecoBomEntryIdSet.toArray());
		sb.append(" and a.fentrymode = 'B' ");
		sb.append(" and b.fentrymode = 'C' ");

		Map<Long, Long> dataMap = new HashMap<Long, Long>(16);
		try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb)) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				dataMap.put(arow.getLong("mftbomentryid"), arow.getLong("mftbomentryafterid"));
			}
		}
		return dataMap;
	}

	/**
	 * key = 关联号, value = 变更BOM id 与 变更类型id 的对应
	 * 
	 * @param refnoSet
	 * @param unIncludeEcoBomIdSet 需要排除的变更单
	 * @return
	 */
	public static Map<String, Map<Long, Long>> getRefnoEcoTypeMap(Set<String> refnoSet,
			Set<Long> unIncludeEcoBomIdSet) {
		// Returns reference number → (change BOM id → change type id) for rows whose status is not
		// "C", leaving out BOMs in unIncludeEcoBomIdSet. A null or empty reference set returns an
		// empty map.
		if (PlatformUtils.isNullSet(refnoSet)) {
			return new HashMap<String, Map<Long, Long>>(16);
		}
		String algoKey = EcoUtils.class.getName() + "_getMftBomEntryIdMap";
		SqlBuilder sb = new SqlBuilder();
		sb.append(" select");
		sb.append(" a.fid as fecobomid ");
		sb.append(",a.fentryrefnos as fentryrefno ");
		sb.append(",b.fecotype as fecotypeid ");
		sb.append(" from t_fmm_ecobomentry a ");
		sb.append(" inner join t_pdm_bomecopentry b on a.fid = b.fecobomid ");
		sb.append(" where  ");
		sb.appendIn("a.fentryrefnos", refnoSet.toArray());
		sb.append(" and a.festimatestatus <> 'C'  ");

		Map<String, Map<Long, Long>> dataMap = new HashMap<String, Map<Long, Long>>(16);
		try (DataSet ds = DB.queryDataSet(algoKey, scmDBRoute, sb)) {
			while (ds.hasNext()) {
				Row arow = ds.next();
				String refno = arow.getString("fentryrefno");
				Long ecobomid = arow.getLong("fecobomid");
				// A null exclusion set excludes nothing.
				if (unIncludeEcoBomIdSet != null && unIncludeEcoBomIdSet.contains(ecobomid))
					continue;
				Long ecotypeid = arow.getLong("fecotypeid");
				Map<Long, Long> ecoMap = dataMap.get(refno);
				if (ecoMap == null) {
					ecoMap = new HashMap<Long, Long>(16);
				}
				ecoMap.put(ecobomid, ecotypeid);
				dataMap.put(refno, ecoMap);
			}
		}
		return dataMap;
	}

	/**
	 * 检查是否有修改
	 * 
	 * @param ecoBomEntry
	 * @param oldActTime
	 * @param oldEstimateStatus
	 * @return
	 */
	private static boolean isDiff(DynamicObject ecoBomEntry, Date oldActTime, String oldEstimateStatus) {
		// True when either the time or the status differs, as reported by PlatformUtils.
		Date newActTime = ecoBomEntry.getDate("acttime");
		String newEstimatestatus = ecoBomEntry.getString("estimatestatus");
		if (PlatformUtils.isDiffDate(oldActTime, newActTime)
				|| PlatformUtils.isDiffString(oldEstimateStatus, newEstimatestatus)) {
			return true;
		}
		return false;
	}

	/**
	 * 写入日志
	 * 
	 * @param ecoBomEntry
	 * @param ecoBill
	 * @param ecoPentry
	 * @param ecoRecordLogMap
	 * @param ecoRecordLogList
	 * @param logremark
	 * @param oldActTime
	 * @param oldEstimatestatus
	 * @param refDy
	 */
	private static void addEcoLog(DynamicObject ecoBomEntry, DynamicObject ecoBill, DynamicObject ecoPentry,
			Map<Long, DynamicObject> ecoRecordLogMap, List<DynamicObject> ecoRecordLogList, String logremark,
			Date oldActTime, String oldEstimatestatus, DynamicObject refDy) {
		// Appends a before and an after entry to the log of this row's parent entry. The first
		// call for a parent entry creates the pdm_eco_log header and registers it in both the map
		// and the save list. Nothing is logged without a row or parent entry.
		if (ecoBomEntry == null || ecoPentry == null) {
			return;// 没必要存一个没数据的
		}
		// Keying by parent entry makes every changed row of one BOM share one log in this call.
		Long pentryId = (Long) ecoPentry.getPkValue();
		DynamicObject ecoLog = ecoRecordLogMap.get(pentryId);
		if (ecoLog == null) {

			// 创建子实体集合
			long id = ecoBill.getLong("id"); // 对应全局变更号ID
			DynamicObject org = ecoBill.getDynamicObject("org"); // 组织
			String billno = ecoBill.getString("billno"); // 单据编号
			String name = ecoBill.getString("name"); // 名称
			DynamicObject pentrybom = ecoPentry.getDynamicObject("pentrybom"); // 变更BOM（父项物料）
			DynamicObject proentrymaterial = ecoPentry.getDynamicObject("proentrymaterial"); // 产品线物料

			long pentryid = ecoPentry.getLong("id"); // 父分录Id
			long ecobomid = ecoPentry.getLong("ecobomid"); // BOM_ID

			// A new header carries bill, organization, BOM and parent entry data, with the current
			// user and time as creator and modifier.
			ecoLog = BusinessDataServiceHelper.newDynamicObject("pdm_eco_log");
			ecoLog.set("bomecoid", id); // 工程变更ID
			ecoLog.set("org", org); // 组织
			ecoLog.set("number", billno); // 单据编号
			ecoLog.set("billno", billno); // 单据编号
			ecoLog.set("name", name); // 名称
			ecoLog.set("pentrybom", pentrybom); // 变更BOM（父项物料）
			ecoLog.set("proentrymaterial", proentrymaterial); // 产品线物料
			ecoLog.set("pentryid", pentryid); // 父分录Id
			ecoLog.set("ecobomid", ecobomid); // BOM_ID
			ecoLog.set("execstatus", "1"); // 执行结果
			String detail = ResManager.loadKDString("详情", "PdmEcoBatchEditPlugin_5", "mmc-pdm-formplugin");
			ecoLog.set("detail", detail); // 详情
			ecoLog.set("remark", logremark); // 备注
			ecoLog.set("status", "C"); // 状态
			ecoLog.set("enable", "1"); // 可用
			long currentUserId = UserServiceHelper.getCurrentUserId();
			Date date = new Date();
			ecoLog.set("creator", currentUserId);
			ecoLog.set("createtime", date);
			ecoLog.set("modifier", currentUserId);
			ecoLog.set("modifytime", date);

			ecoRecordLogMap.put(pentryId, ecoLog);
			ecoRecordLogList.add(ecoLog);
		}

		// Change flag "A" records the values before the update and "B" the values after; the after
		// values are read from the row now.
		addEcoLogEntry(ecoPentry.getDynamicObject("ecotype"), ecoLog, ecoBomEntry, "A", "", oldActTime,
				oldEstimatestatus);

		Date newActTime = ecoBomEntry.getDate("acttime");
		String newEstimatestatus = ecoBomEntry.getString("estimatestatus");
		addEcoLogEntry(ecoPentry.getDynamicObject("ecotype"), ecoLog, ecoBomEntry, "B", "", newActTime,
				newEstimatestatus);
	}

	private static DynamicObject addEcoLogEntry(DynamicObject ecoType, DynamicObject ecoLog, DynamicObject ecoBomEntry,
			String changeFlag, String others, Date actTime, String estimatestatus) {

		// Returns null without a log or row; otherwise returns the new entry, whose remaining
		// fields are copied from the row.
		if (ecoLog == null || ecoBomEntry == null) {
			return null;
		}
		// Each call adds one entry to the log's entryentity collection.
		DynamicObject logEntry = ecoLog.getDynamicObjectCollection("entryentity").addNew();
		logEntry.set("ecobomentryid", ecoBomEntry.getLong("entryid")); // 变更分录id
		logEntry.set("entrymode", ecoBomEntry.get("entrymode")); // 分录模式
		logEntry.set("changeflag", changeFlag); // 前后标记
		logEntry.set("entrymaterialid", ecoBomEntry.get("entrymaterial")); // 变更物料
		logEntry.set("tranqty", ecoBomEntry.get("tranqty")); // 传递数量
		logEntry.set("transtartdate", ecoBomEntry.get("transtartdate")); // 传递起始日期
		logEntry.set("acttime", actTime); // 实施时间
		logEntry.set("ecotype", ecoType); // 变更类型
		logEntry.set("entrygroupno", ecoBomEntry.get("entrygroupno")); // 组号
		logEntry.set("entryrefno", ecoBomEntry.get("entryrefno")); // 关联号
		logEntry.set("estimatestatus", estimatestatus); // 评估状态
		logEntry.set("groupkey", ecoBomEntry.get("groupkey")); // 关键组件
		logEntry.set("refkey", ecoBomEntry.get("refkey")); // 关联关键组件
		logEntry.set("others", ecoBomEntry.get("esremark"));
		return logEntry;
	}

	/**
	 * Chooses the remark text by fromType and by whether the row was requested or only reached
	 * through a link; an unknown fromType gets a generic text.
	 */
	private static String getLogRemark(String fromType, Set<Long> ecoBomEntryIdSet, DynamicObject updateDy) {
		boolean isOwnRow = ecoBomEntryIdSet.contains(updateDy.getLong("entryid"));
		String refrows = ResManager.loadKDString("自身的", "EcoUtils_01", "mmc-pdm-business");
		if (!isOwnRow) {
			refrows = ResManager.loadKDString("关联数据的", "EcoUtils_02", "mmc-pdm-business");
		}
		if ("estimatecompute".equals(fromType)) {
			return String.format(
					ResManager.loadKDString("工程变更评估运算完毕后更新%1$s实施时间及评估状态。", "EcoUtils_03",
							"mmc-pdm-business"),
					refrows);
		} else if ("handEstimateEnd".equals(fromType)) {
			return String.format(
					ResManager.loadKDString("手工评估完毕后更新%1$s实施时间及评估状态。", "EcoUtils_04",
							"mmc-pdm-business"),
					refrows);
		} else if ("auditecn".equals(fromType)) {
			return String.format(
					ResManager.loadKDString("工程变更单审核后更新%1$s实施时间及评估状态。", "EcoUtils_05",
							"mmc-pdm-business"),
					refrows);
		} else if ("updatebom".equals(fromType)) {
			return String.format(
					ResManager.loadKDString("工程变更控制平台-手工更新BOM后更新%1$s实施时间及评估状态。", "EcoUtils_06",
							"mmc-pdm-business"),
					refrows);
		}
		return ResManager.loadKDString("其他:更新实施时间及评估状态。", "EcoUtils_07", "mmc-pdm-business");
	}

	/**
	 * Clears the control strategy cache under entity name plus organization id, the base data
	 * filter cache for that entity and organization, and the BOM entry id cache via ECNNewUtil.
	 */
	public static void refreshBaseDataCache(String entityname, Long orgId) {
		String cacheType = BaseDataCtrlCacheMrg.getType4BaseDataFilter();
		// Entity "pdm_mftbom" and organization 100 give the key "pdm_mftbom100".
		String key = entityname + orgId;
		// 清除基础资料控制策略缓存
		BaseDataCtrlCacheMrg.clearCache(cacheType, key);
		// 清除基础资料控制策略的分录ID
		BaseDataService baseDataService = new BaseDataService();
		baseDataService.clearBaseDataFilterCache(entityname, orgId);
		// 刷新存储的BOM分录的id缓存
		ECNNewUtil.refreshBomEntryCache(BusinessDataServiceHelper.newDynamicObject("pdm_mftbom"));
	}

	/**
	 * 取默认有效的变更类型
	 * @param orgId 组织id
	 * @return DynamicObject:ecotype
	 */
	public static DynamicObject getDefaultEcoType(Long orgId) {
		// Loads one change type that is marked default, visible to the organization's base data
		// filter, enabled ("1") and in status "C", through the cache.
		QFilter qFilter = new QFilter("isdefault","=",true);
		//增加组织过滤
		qFilter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_ecotype",orgId));
		qFilter.and(new QFilter("enable","=","1"));
		qFilter.and(new QFilter("status","=","C"));
		return BusinessDataServiceHelper.loadSingleFromCache("pdm_ecotype",new QFilter[] {qFilter});
	}
	
	
	/**
	 * 更新评估行的值
	 * @param ecoBom
	 * @param isupdate
	 */
	public static void updateEcoBomValues(DynamicObject ecoBom, boolean isupdate) {

		// Refreshes each entry's configproperties from bd_material and entrymaterialattr from
		// bd_materialmftinfo, and realigns entryseq with seq. Both lookups load in one batch each.
		// An empty entry collection does nothing.
		DynamicObjectCollection coll = ecoBom.getDynamicObjectCollection("entry");
		if(coll == null || coll.isEmpty())
			return;
		// Ids are gathered first so each material table is read once for all rows.
		Set<Object> materialIdSet = new HashSet<Object>(16);
		Set<Object> materialMftIdSet = new HashSet<Object>(16);
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject ecoBomEntry = coll.get(i);
			DynamicObject entrymaterialId = ecoBomEntry.getDynamicObject("entrymaterialid");
			DynamicObject entrymaterial = ecoBomEntry.getDynamicObject("entrymaterial");
			if (entrymaterialId != null) {
				materialIdSet.add(entrymaterialId.getPkValue());
			}
			if (entrymaterial != null) {
				materialMftIdSet.add(entrymaterial.getPkValue());
			}
		}
		// Left empty when no row references a material, so the lookups below find nothing.
		Map<Object, DynamicObject> materials = new HashMap<Object, DynamicObject>(16);
		if (!materialIdSet.isEmpty()) {
			materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id,configproperties", new QFilter[] {
					new QFilter("id", "in", materialIdSet) });
		}
		Map<Object, DynamicObject> materialMfts = new HashMap<Object, DynamicObject>(16);
		if (!materialMftIdSet.isEmpty()) {
			materialMfts = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "id,materialattr",
					new QFilter[] { new QFilter("id", "in", materialMftIdSet) });
		}
		// Becomes true whenever a material record is found, even if the copied value was already
		// the same.
		boolean isUpdateValue = false;
		for (int i = 0; i < coll.size(); i++) {
			DynamicObject ecoBomEntry = coll.get(i);
			DynamicObject entrymaterialId = ecoBomEntry.getDynamicObject("entrymaterialid");
			DynamicObject entrymaterial = ecoBomEntry.getDynamicObject("entrymaterial");
			if (entrymaterialId != null) {
				if (materials != null) {
					DynamicObject newMaterial = materials.get(entrymaterialId.getPkValue());
					if (newMaterial != null) {
						ecoBomEntry.set("configproperties", newMaterial.get("configproperties"));
						isUpdateValue = true;
					}
				}
			}
			if (entrymaterial != null) {
				if (materialMfts != null) {
					DynamicObject newMaterialMft = materialMfts.get(entrymaterial.getPkValue());
					if (newMaterialMft != null) {
						ecoBomEntry.set("entrymaterialattr", newMaterialMft.get("materialattr"));
						isUpdateValue = true;
					}
				}
			}
			// entryseq is set to seq when it is 0, or when it differs from a positive seq.
			// Example: entryseq 0 with seq 3 gives 3; entryseq 2 with seq 0 stays 2.
			int entryseq = ecoBomEntry.getInt("entryseq");
			int seq = ecoBomEntry.getInt("seq");
			if (entryseq == 0 || (entryseq != seq && seq > 0)) {
				ecoBomEntry.set("entryseq", seq);
				isUpdateValue = true;
			}
		}
		// Saved only when isupdate is true and something was set.
		if (isupdate && isUpdateValue) {
			// 更新数据
			SaveServiceHelper.update(ecoBom);
		}
	}
}
