package kd.mmc.pdm.business.ecoplatform;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorderbom.utils.BomBaseData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pdm.business.ecoplatform.log.LogUtils;
import kd.mmc.pdm.common.bom.ecoplatform.PlatformUtils;

public class GetEcoEffectOrderBusiness extends EcoCommonBusiness {

	private static final Log log = LogFactory.getLog(GetEcoEffectOrderBusiness.class);

	public StringBuilder logs = new StringBuilder();

	private void updateStockNextData(Long sameBatchId, BigDecimal parentChangeQty, Long stockId, String orderType,
			Map<String, Object> parentStockMap, List<Map<String, Object>> gridList, int level,DynamicObject ecoBomEntryBefore,
			DynamicObject ecoBomEntryAfter,DynamicObject changeBill, boolean isConvertToUnXN,boolean isDisable) {
		log.info("mmc-pdm-updateStockNextData:level =" + level + ",stockId=" + stockId + ",orderType=" + orderType
				+ ",parentStockMap=" + parentStockMap.toString() + ",isConvertToUnXN = " + isConvertToUnXN
				+ ",isDisable = " + isDisable);
		// 递归层级过深时视为数据死循环
		if (level > 15) {
			String billno = getStringValue(parentStockMap, "billno");
			int parentseq = getIntValue(parentStockMap, "seq");
			String errorString = String.format(ResManager.loadKDString("组件清单[%1$s]在进行下层序号[%2$s]查找时存在死循环，请检查数据.",
					"GetEcoEffectOrderBusiness_02", "mmc-pdm-business", new Object[0]), billno,
					parentseq);
			throw new KDBizException(errorString);
		}
		level++;
		Long stockEntryId = getLongValue(parentStockMap, "stockentry");
		List<Map<String, Object>> stockDataList = getMftStockDataByParent(stockId, orderType, 0L, stockEntryId);
		log.info("mmc-pdm-updateStockNextData:parentStockEntryId =" + stockEntryId + ",stockId=" + stockId
				+ ",orderType=" + orderType + ",stockDataList=" + stockDataList.toString());
		if (isShowDetialLog()) {
			String billno = getStringValue(parentStockMap, "billno");
			Long parentMaterialMasterId = getLongValue(parentStockMap, "materielmasterid");
			LogUtils.genLogs54(logs, billno, orderType, stockEntryId, parentMaterialMasterId, stockDataList);
		}
		if (PlatformUtils.isNullList(stockDataList)) {
			return;
		}
		// A zero parent ratio makes getNextStockDiffQty return the negative of each child's own
		// ratio, so the child rows are fully removed rather than scaled. The ratio is taken to 12
		// significant digits; a zero qtydenominator throws ArithmeticException.
		BigDecimal parentFz = (isDisable || isConvertToUnXN)?BigDecimal.ZERO:getBigDecimalValue(parentStockMap, "qtynumerator")
				.divide(getBigDecimalValue(parentStockMap, "qtydenominator"), new MathContext(12));
		Long parentStockEntryId = getParentStockEntryId(parentStockMap);
		for (int i = 0; i < stockDataList.size(); i++) {
			Map<String, Object> stockDataMap = stockDataList.get(i);
			// The fetched row is tagged before it is copied, so the grid row and the row passed
			// down to the recursion carry the same batch id.
			stockDataMap.put("samebatchid", sameBatchId);
			BigDecimal orderQty = getBigDecimalValue(stockDataMap, "qty");
			BigDecimal totalDiffQty = getNextStockDiffQty(stockDataMap,parentFz,
					parentChangeQty);
			log.info("mmc-pdm-updateStockNextData:i =" + i + ",totalDiffQty=" + totalDiffQty.toString()+
					",stockDataMap=" + (stockDataMap==null?"null":stockDataMap.toString()));
			// Children whose difference works out to exactly zero produce no grid row and are not
			// recursed into.
			if(totalDiffQty.compareTo(BigDecimal.ZERO) == 0) continue;
			// A positive difference is an increase ("A"), a negative one a decrease ("B").
			String changeType = totalDiffQty.compareTo(BigDecimal.ZERO) > 0?"A":"B";
			BigDecimal changeFz = totalDiffQty;
			// The standard quantity change is the numerator change times the order quantity. For
			// example, 0.5 * 10 = 5.
			BigDecimal changeStandQty = changeFz.multiply(orderQty);
			Map<String, Object> dataMap = copyMap(stockDataMap);
			String remark = String.format(ResManager.loadKDString("上层为跳层件，子层增加分子数量[%1$s]",
					"GetEcoEffectOrderBusiness_11", "mmc-pdm-business", new Object[0]), changeFz);
			if (changeFz.compareTo(BigDecimal.ZERO) < 0) {
				remark = String.format(ResManager.loadKDString("上层为跳层件，子层减少分子数量[%1$s]",
						"GetEcoEffectOrderBusiness_12", "mmc-pdm-business", new Object[0]), changeFz);
			}
			if(isConvertToUnXN) {
				remark = String.format(ResManager.loadKDString("上层物料从跳层件变更为非跳层件，将子层数据进行失效操作,减少分子数量[%1$s]",
						"GetEcoEffectOrderBusiness_18", "mmc-pdm-business", new Object[0]), changeFz);
			}
			// The remark checks run in order and each later one overrides the earlier ones.
			// isDisable wins over isConvertToUnXN, and both win over the increase or decrease
			// text.
			if (isDisable) {
				remark = String.format(ResManager.loadKDString("上层物料不存在于BOM展开清单中，将子层数据进行失效操作,减少分子数量[%1$s]",
						"GetEcoEffectOrderBusiness_20", "mmc-pdm-business", new Object[0]), changeFz);
			}
			dataMap.put("remark", remark);
			dataMap.put("parentstockentryid", parentStockEntryId);
			Map<String, Object> gridMap = genGrideDataMap(dataMap, ecoBomEntryBefore, ecoBomEntryAfter, changeBill,
					null, null, null, changeType, changeFz, BigDecimal.ONE, changeStandQty);
			gridList.add(gridMap);
			if (getBooleanValue(stockDataMap, "isjumplevel")) {
				// The child's own difference becomes the next parent change, and the child row
				// becomes the parent. The same disable and convert flags are passed down, so a
				// full removal reaches every jump-level descendant.
				updateStockNextData(sameBatchId, totalDiffQty, stockId,orderType, stockDataMap, gridList,
						level,ecoBomEntryBefore,ecoBomEntryAfter,changeBill,isConvertToUnXN,isDisable);
			}
		}

	}

	// 按上层分子的变化比例计算下层分子的变化量，上层分子为0时下层全部扣减
	private BigDecimal getNextStockDiffQty(Map<String, Object> stockDataMap, BigDecimal parentFz,
			BigDecimal parentChangeQty) {
		BigDecimal fz = getBigDecimalValue(stockDataMap, "qtynumerator").divide(
				getBigDecimalValue(stockDataMap, "qtydenominator"),new MathContext(12));
		// With no parent ratio to scale by, the child loses its whole numerator. For example, a
		// child at 3/2 gives -1.5.
		if(parentFz.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO.subtract(fz);
		}
		// Child change = child ratio / parent ratio * parent change. For example, child 2/1,
		// parent 4/1 and parent change 1 give 2 / 4 * 1 = 0.5.
		return fz.divide(parentFz,new MathContext(12)).multiply(parentChangeQty);
	}

	private void genNullWsList(List<Map<String, Object>> wsList, DynamicObject bomentry) {
		// Only an empty list gets a placeholder row. The placeholder takes its quantities from the
		// BOM entry and uses 0 for the work station, work center and entry ids.
		if (wsList.isEmpty()) {
			Map<String, Object> wsMap = new HashMap<>(16);
			wsMap.put("fworkentryqtyfz", bomentry.getBigDecimal("entryqtynumerator"));
			wsMap.put("fworkentryqtyfm", bomentry.getBigDecimal("entryqtydenominator"));
			wsMap.put("fworkstation", 0L);
			wsMap.put("fworkcenter", 0L);
			wsMap.put("fentryid", 0L);
			wsList.add(wsMap);
		}
	}

	private String getStockEntryEntityName(String orderType) {
		// Only "A" selects the pom entity. Any other value, including null, selects om.
		if ("A".equals(orderType)) {
			return "pom_mftstock.stockentry";
		} else {
			return "om_mftstock.stockentry";
		}
	}

	private List<Map<String, Object>> getEditDataStock(List<Map<String, Object>> stockDataList,
			Map<Long, DynamicObject> mftBomEntryMap, DynamicObject ecoBomEntry, DynamicObject ecoBomEntryAfter,
			DynamicObject changeBill, Map<Object, DynamicObject> mftBomMap, Map<String, String> xstockMap,
			Map<String, String> bomResultCacheMap, Map<Long, List<Map<String, Object>>> wsMap,
			Map<String, Set<Long>> dataCacheMap, Map<Long, Boolean> charaRuleMap,
			Map<String, List<Map<String, Object>>> pmaterialCacheMap) {

		Long beforeBomentryId = ecoBomEntry.getLong("bomentry");
		DynamicObject bomEntryBefore = mftBomEntryMap.get(beforeBomentryId);
		// The before entry is checked here, before it is dereferenced for bomid.
		valideBomEntryExists(bomEntryBefore, beforeBomentryId, changeBill, getDynamicObjectId(ecoBomEntry, "entrymaterial"),
				getDynamicObjectId(ecoBomEntry, "featuretype"));
		Long bomId = bomEntryBefore.getLong("bomid");
		DynamicObject childBom = mftBomMap.get(bomId);

		Long afterBomentryId = ecoBomEntryAfter.getLong("bomentry");
		DynamicObject bomEntryAfter = mftBomEntryMap.get(afterBomentryId);
		valideBomEntryExists(bomEntryAfter, afterBomentryId, changeBill, getDynamicObjectId(ecoBomEntryAfter, "entrymaterial"),
				getDynamicObjectId(ecoBomEntry, "featuretype"));
		List<Map<String, Object>> gridList = new ArrayList<>(128);
		Map<String, List<DynamicObject>> bomEntryXXMap = new HashMap<>(16);
		Set<String> existsSet = genExistsStockDataSet(stockDataList);
		if (!isSameMaterial(bomEntryBefore, bomEntryAfter)) {
			log.info("getEditDataStock,isSameMaterial = false");
			if (isShowDetialLog()) {
				LogUtils.genLogs51(logs, bomEntryBefore, bomEntryAfter, childBom);
			}
			// One batch id is shared by the disable rows and the add rows, so the material swap is
			// grouped as one change. Disable rows are added to the grid first.
			Long sameBatchId = ID.genLongId();
			// 原料件分录行失效
			List<Map<String, Object>> disableList = getDisableDataStock(stockDataList, bomEntryBefore, ecoBomEntry,
					changeBill, xstockMap, sameBatchId);
			// 替代件生成新增的数据
			List<Map<String, Object>> addList = getAddDataStock(stockDataList, mftBomEntryMap, ecoBomEntryAfter,
					changeBill, mftBomMap, xstockMap, bomResultCacheMap, sameBatchId, wsMap, dataCacheMap, charaRuleMap,
					pmaterialCacheMap, 0L);
			gridList.addAll(disableList);
			gridList.addAll(addList);
			return gridList;
		} else {
			Set<String> stockIdSet = getStockIdSet(stockDataList);
			Long materialMasterId = getDynamicObjectId(childBom, "materialid");
			Long versionId = getDynamicObjectId(childBom, "version");
			Long auxpropertyId = getDynamicObjectId(childBom, "auxproperty");
			boolean isConverToUnXN = isConvertUnXN(ecoBomEntry, ecoBomEntryAfter);
			boolean needExpandBom = needExpandBom(bomEntryBefore, bomEntryAfter, charaRuleMap);
			String convertXNRemark = ResManager.loadKDString("工程变更单进行了跳层属性变更(从非跳层到跳层),组件进行虚拟件下层展开后新增.", "GetEcoEffectOrderBusiness_21",
					"mmc-pdm-business", new Object[0]);
			for (String stockIdStr : stockIdSet) {
				Set<Long> materialIdSet = new HashSet<>(16);
				// 获取原料件所有原始清单
				List<Map<String, Object>> beforeStockList = getStocDataByBomEntryId(stockDataList, beforeBomentryId,
						stockIdStr, materialIdSet);

				if (PlatformUtils.isNullList(beforeStockList)) {
					log.info("getEditDataStock,stockIdStr = " + stockIdStr + ",beforeStockList is null,beforeBomentryId="+
							beforeBomentryId +"");
					continue;
				}

				// getAfterStockDataList
				List<Map<String, Object>> afterStockList = getStocDataByBomEntryId(stockDataList, afterBomentryId,
						stockIdStr, null);
				log.info("getEditDataStock,stockIdStr = " + stockIdStr + ",afterStockList="
						+ (afterStockList == null ? "null" : afterStockList.toString()));
				// 如果materialIdSet为空，则取变更后分录的物料
				if (materialIdSet.isEmpty()) {
					Long materialId = getDynamicObjectId(bomEntryAfter, "entrymaterialid");
					if (!PlatformUtils.isNullLong(materialId)) {
						materialIdSet.add(materialId);
					}
				}
				if (materialIdSet.isEmpty()) {
					continue;
				}
				// Each stock gets its own batch id, shared by every material processed under it.
				Long sameBatchId = ID.genLongId();
				List<Map<String, Object>> editList = null;
				// Whether the BOM is configured is taken from the first original row only.
				boolean isConfigBom = isConfigBom(beforeStockList.get(0));
				boolean isMulMaterial = materialIdSet.size() > 1;
				Set<Long> addNewMaterialIdSet = new HashSet<>(16);
				for (Long materialId : materialIdSet) {// 按物料处理
					// 找出原料件-单物料相关数据
					List<Map<String, Object>> newBeforeStockList = filterStockListByMaterial(beforeStockList, materialId,
							isMulMaterial);
					List<Map<String, Object>> newAfterStockList = filterStockListByMaterial(afterStockList, materialId,
							isMulMaterial);
					if (newBeforeStockList.isEmpty()) {
						continue;
					}

					Set<Long> pstockEntryIdSet = getPStockEntryIdSet(newBeforeStockList);
					Map<String, Object> firstMap = newBeforeStockList.get(0);
					Long stockId = getLongValue(firstMap, "id");
					String orderType = getStringValue(firstMap, "ordertype");
					BigDecimal parentQtyFz = BigDecimal.ONE;
					BigDecimal parentQtyFm = BigDecimal.ONE;
					List<Map<String, Object>> beforeWsList = new ArrayList<>(16);
					List<Map<String, Object>> afterWsList = new ArrayList<>(16);
					Map<String, BigDecimal> parentMap = getparentQty(materialMasterId, versionId, auxpropertyId,
							newBeforeStockList, firstMap, bomResultCacheMap, pmaterialCacheMap, pstockEntryIdSet);
					parentQtyFz = parentMap.get("qtynumerator");
					parentQtyFm = parentMap.get("qtydenominator");

					boolean isNullWs = PlatformUtils.isNullList(beforeWsList) && PlatformUtils.isNullList(afterWsList);
					BigDecimal totalDiffQty = getDiffQty(bomEntryBefore, bomEntryAfter, beforeWsList,
							afterWsList);
					boolean isWsDiff = chkWsHasDiff(beforeWsList, afterWsList);
					log.info("getEditDataStock,stockIdStr = " + stockIdStr + ",totalDiffQty=" + totalDiffQty.toString()
							+ ",isWsDiff=" + String.valueOf(isWsDiff));

					List<DynamicObject> bomEntryList = new ArrayList<>(16);
					if (needExpandBom) {
						Date expandBomDate = getExpandBomDate(ecoBomEntryAfter, newBeforeStockList.get(0));
						bomEntryList = getFeatureMaterialBomEntryList(bomEntryXXMap, bomEntryAfter,
								newBeforeStockList.get(0), bomResultCacheMap, expandBomDate, childBom, charaRuleMap,
								bomEntryBefore, 0L);
					} else {
						bomEntryList.add(bomEntryAfter);
					}
					Set<Long> bomMaterialIdSet = getBomEntryFeatureMaterialSet(bomEntryList);
					// A material that no longer appears among the expanded BOM entry materials is
					// disabled. Its parent numerator is forced to zero so that the change is a
					// full removal.
					boolean isDisable = !bomMaterialIdSet.contains(materialId);
					if(isDisable) {
						parentQtyFz = BigDecimal.ZERO;
					}

					editList = genStockEditDiffData(bomEntryBefore, bomEntryAfter, beforeWsList, afterWsList,
							newBeforeStockList, newAfterStockList, parentQtyFz, parentQtyFm, ecoBomEntry,
							ecoBomEntryAfter, changeBill, childBom, orderType, xstockMap, sameBatchId, materialId,isDisable);

					if (!editList.isEmpty()) {
						gridList.addAll(editList);
					}
					if (isNullWs && !PlatformUtils.isNullList(editList) && !PlatformUtils.isNullList(newBeforeStockList)) {
						// 往下递归处理涉及到下层BOM展开的数据
						for (int i = 0; i < newBeforeStockList.size(); i++) {
							Map<String, Object> stockDataMap = newBeforeStockList.get(i);
							boolean isConverToXN = isConvertXN(stockDataMap, ecoBomEntry, ecoBomEntryAfter);
							// Conversion to jump-level adds rows from the expanded lower BOM. In
							// that case the existing children are not rescaled.
							if (isConverToXN) {
								Long pMaterialMasterId = materialId;
								Date expandBomDate = getExpandBomDate(ecoBomEntryAfter, stockDataMap);
								List<BomBaseData> bbdList = getBomExpandBbdList(isConfigBom, stockDataMap, expandBomDate,
										bomResultCacheMap, bomEntryAfter, pMaterialMasterId, false);
								if (!PlatformUtils.isNullList(bbdList)) {
									List<Map<String, Object>> addStockDataList = new ArrayList<>(bbdList.size());
									addBomNextResultToStock(stockDataMap, bbdList, addStockDataList, stockDataMap,
											sameBatchId, existsSet);
									if (!addStockDataList.isEmpty()) {
										resetRemark(addStockDataList,convertXNRemark);
										gridList.addAll(convertAddData(addStockDataList, ecoBomEntryAfter, changeBill));
									}
								}
							} else if(isConverToUnXN || isDisable || totalDiffQty.compareTo(BigDecimal.ZERO) != 0) {
								stockId = getLongValue(stockDataMap, "id");
								log.info("getEditDataStock,isjumplevel ,begin update nextdata,stockId = " + stockId
										+ ",stockDataMap=" + stockDataMap.toString());
								if (isShowDetialLog()) {
									LogUtils.genLogs53(logs, stockDataMap);
								}
								// The change handed down is totalDiffQty * parentQtyFz /
								// parentQtyFm at 12 significant digits. For example, a difference
								// of 2 with a parent at 3/2 gives 3. When isDisable has zeroed
								// parentQtyFz, this is 0, and the children are then cleared
								// through the zero parent ratio instead.
								updateStockNextData(sameBatchId, totalDiffQty.multiply(parentQtyFz)
										.divide(parentQtyFm,new MathContext(12)), stockId,
										orderType, stockDataMap, gridList, 1,ecoBomEntry,ecoBomEntryAfter,changeBill,isConverToUnXN,isDisable);
							}
						}
					}

					// BOM materials not already present on this stock are collected across all its
					// materials. They are then added once per stock, after the loop.
					if (!bomMaterialIdSet.isEmpty()) {
						for (Long bomMaterialId : bomMaterialIdSet) {
							if (materialIdSet.contains(bomMaterialId)) {
								continue;
							}
							addNewMaterialIdSet.add(bomMaterialId);
						}
					}
				}
				//处理新增特征条件物料
				if (!addNewMaterialIdSet.isEmpty()) {
					Map<Object, DynamicObject> addMaterial = BusinessDataServiceHelper.loadFromCache("bd_material",
							"number", new QFilter[] { new QFilter("id", "in", addNewMaterialIdSet) });
					for (Long material : addNewMaterialIdSet) {
						String addFeatureMaterialRemark = String.format(
								ResManager.loadKDString("新增特征物料[%1$s]后进行下层展开时增加.", "GetEcoEffectOrderBusiness_22",
										"mmc-pdm-business", new Object[0]),
								addMaterial.get(material).getString("number"));
						List<Map<String, Object>> addStockDataList = getAddDataStock(beforeStockList, mftBomEntryMap,
								ecoBomEntryAfter, changeBill, mftBomMap, xstockMap, bomResultCacheMap, sameBatchId, wsMap,
								dataCacheMap, charaRuleMap, pmaterialCacheMap, material);
						if (!addStockDataList.isEmpty()) {
							resetRemark(addStockDataList,addFeatureMaterialRemark);
							gridList.addAll(addStockDataList);
						}
					}
				}
			}
		}
		
		if (isShowDetialLog()) {
			LogUtils.genLogs52(logs, gridList);
		}
		return gridList;
	}

}
