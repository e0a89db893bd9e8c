/*
 * Static helpers behind the batch BOM editing form. One group copies the selected entry row into
 * the mirror fields of a tab page, shows or enables tabs, and fills default values when a material
 * or feature type is picked. The other group applies one batch row to a BOM data package.
 * handleDelEntry and handleFeatureTypeEntry check the batch row against the BOM's main product,
 * its co-products and its existing entry rows, appending a localized message to the caller's
 * builder and returning false on the first failure. Otherwise handleBomEntry deletes, appends or
 * overwrites rows by operation code. The BOM package is changed in place, and for code D its
 * invalid dates are rewritten during the checks.
 */
package kd.mmc.pdm.business.mftbom.batch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pdm.common.util.CheckBOMUtils;
import kd.mmc.pdm.common.util.MMCUtils;

public class BatchBomEditBusiness
{
  /**
   * Logs the field list used by option-type updates, each invalid-date change made for code D, and
   * failed organization lookups.
   */
  private static final Log logger = LogFactory.getLog(BatchBomEditBusiness.class);
  
  /**
   * Key on the material manufacturing info record that is matched against the selected material's
   * id.
   */
  private static final String MASTERID = "masterid";
  
  /**
   * Configured-code field, compared by primary key between the batch row and BOM rows, and kept in
   * a field list only for sale BOMs.
   */
  private static final String CONFIG_CODE = "entryconfiguredcode";
  
  /**
   * Per-row change type code; the value C selects the new_ replacement fields instead of the base
   * ones.
   */
  private static final String CHANGETYPE = "changetype";
  
  /**
   * Replacement-side twin of entrymaterial, used when the change type is C.
   */
  private static final String NEW_ENTRYMATERIAL = "new_entrymaterial";
  
  /**
   * Replacement-side twin of entrymaterialid, read by the header and co-product checks for change
   * type C.
   */
  private static final String NEW_ENTRYMATERIAL_ID = "new_entrymaterialid";
  
  private static final String NEW_ENTRYVERSION = "new_entryversion";
  
  private static final String NEW_ENTRYAUXPROPERTY = "new_entryauxproperty";
  
  public static final String PROP_ENTRYCONFIGPROPERTIES = "configproperties";
  
  /**
   * 工序明细页页签切换时给页签字段赋值
   * 
   * @param fv 视图对象
   * @param dm 实体模型对象
   * @param entryRowIndex
   */
  public static void showTabPageWS(IFormView fv, IDataModel dm, int entryRowIndex){
    // Selects the workstation tab's own copies of the material and unit fields.
    String suffix = "_ws";
    DynamicObject entryObj = dm.getEntryRowEntity("entry", entryRowIndex);
    // Without a row the panel is hidden and the model is left untouched.
    if (null == entryObj) {
      fv.showErrorNotification(
          ResManager.loadKDString("请选择一行组件。", "MFTBomWorkstationEditBusiness_1", "mmc-fmm-business", new Object[0]));
      fv.setVisible(false, new String[] {"flex_workstation"});
      return;
    } 
    // Both values are written inside one beginInit/endInit bracket, and the views are refreshed
    // only after it closes.
    dm.beginInit();
    dm.setValue("entrymaterial" + suffix, entryObj.get("entrymaterial"));
    dm.setValue("entryunit" + suffix, entryObj.get("entryunit"));
    dm.endInit();
    fv.updateView("workstationtab");
    fv.updateView("fsp_workstation");
    fv.setVisible(true, new String[] {"flex_workstation"});
  }
  
  /**
   * 页签切换时给页签字段赋值
   * 
   * @param fv 视图对象
   * @param dm 实体模型对象
   * @param entryRowIndex
   * @param tabPageKey
   */
  public static void showTabPage(IFormView fv, IDataModel dm, int entryRowIndex, String tabPageKey) {
    // Maps the tab key to a field suffix: the match-control tab gives _optctl, the rule tab gives
    // _rulctl, and any other key gives an empty suffix, so the plain entryseq, entrymaterial and
    // entryunit fields are written.
    String suffix = "";
    if (!"tabpage_matchctlentry".equals(tabPageKey)) {
      
      if ("tabpage_chararule".equals(tabPageKey))
        suffix = "_rulctl"; 
    } else {
      suffix = "_optctl";
    } 
    // There is no null check here, so entryRowIndex must point to an existing entry row.
    DynamicObject entryObj = dm.getEntryRowEntity("entry", entryRowIndex);
    dm.beginInit();
    // The displayed sequence is one-based, so row index 0 shows 1.
    dm.setValue("entryseq" + suffix, Integer.valueOf(entryRowIndex + 1));
    // The tab field takes the row's entrymaterialid value, not its entrymaterial value.
    dm.setValue("entrymaterial" + suffix, entryObj.get("entrymaterialid"));
    dm.setValue("entryunit" + suffix, entryObj.get("entryunit"));
    dm.endInit();
    // Only the match-control tab gets the option fields, and only the rule tab gets the change
    // type, which is written after the init bracket has closed.
    if ("_optctl".equals(suffix)) {
      showMatchCtlEntry(fv, dm, suffix, entryObj, entryRowIndex);
    }
    if ("_rulctl".equals(suffix)) {
      dm.setValue(CHANGETYPE + suffix, entryObj.get(CHANGETYPE));
    }
    // Both tab views are refreshed whichever tab was selected.
    fv.updateView("tabpage_matchctlentry");
    fv.updateView("fsp_chararule");
  }
  
  /**
   * 逻辑选配控制赋值设置
   * 
   * @param fv 视图对象
   * @param dm 实体模型对象
   * @param suffix 备用字段后缀
   * @param entryObj 参数实体对象
   * @param entryRowIndex 行下标
   */
  private static void showMatchCtlEntry(IFormView fv, IDataModel dm, String suffix, DynamicObject entryObj,
      int entryRowIndex) {
    // The six option-control values are copied before the material check, so they are filled even
    // when the error below is shown.
    dm.beginInit();
    dm.setValue("opt" + suffix, entryObj.get("opt"));
    dm.setValue("preferopt" + suffix, entryObj.get("preferopt"));
    dm.setValue("mutuexcopt" + suffix, entryObj.get("mutuexcopt"));
    dm.setValue("qtyopt" + suffix, entryObj.get("qtyopt"));
    dm.setValue("maxqtyopt" + suffix, entryObj.get("maxqtyopt"));
    dm.setValue("minqtyopt" + suffix, entryObj.get("minqtyopt"));
    dm.endInit();
    // Reads the material from the model row, not from entryObj, to decide which option fields may
    // be edited.
    DynamicObject entryMatoBJ = (DynamicObject)dm.getValue("entrymaterialid", entryRowIndex);
    if (null == entryMatoBJ) {
      fv.showErrorNotification(
          ResManager.loadKDString("请先填写组件编码。", "SuperBOMEdit_2", "mmc-pdm-business", new Object[0]));
      return;
    } 
    String configProperties = entryMatoBJ.getString("configproperties");
    // Configuration property 2 or 3 locks the opt and preferopt fields (the same codes
    // checkEntryLegal rejects for purpose A); any other value, including none, unlocks them. The
    // field ids are fixed to the _optctl suffix, which is the only suffix this method is called
    // with.
    if ("2".equals(configProperties) || "3".equals(configProperties)) {
      fv.setEnable(Boolean.FALSE, new String[] {"opt_optctl"});
      fv.setEnable(Boolean.FALSE, new String[] {"preferopt_optctl"});
    } else {
      fv.setEnable(Boolean.TRUE, new String[] {"opt_optctl"});
      fv.setEnable(Boolean.TRUE, new String[] {"preferopt_optctl"});
    } 
  }
  
  /**
   * 设置组件生产信息带出事件
   * 
   * @param dm 实体模型对象
   * @param changeOrg 指定组织
   * @param changeData 改变值
   * @param propertyName 创建页字段
   * @param bomMFTInfoFiled BOM生产信息字段
   */
  public static void setEntryMaterialInfoByMaterial(IDataModel dm, Long changeOrg, ChangeData changeData, String propertyName, String bomMFTInfoFiled){
    Object newValue = changeData.getNewValue();
    int rowIndex = changeData.getRowIndex();
    // changeOrg must be non-null because it is unboxed. A non-positive organization or a cleared
    // material leaves the row as it was.
    if (changeOrg.longValue() <= 0L || null == newValue) {
      return;
    } 
    // Version and auxiliary property depend on the material, so the pair on the same side as the
    // target field (replacement side or base side) is cleared first.
    if (NEW_ENTRYMATERIAL.equals(bomMFTInfoFiled)) {
      dm.setValue(NEW_ENTRYVERSION, null, rowIndex);
      dm.setValue(NEW_ENTRYAUXPROPERTY, null, rowIndex);
    } else {
      dm.setValue("entryversion", null, rowIndex);
      dm.setValue("entryauxproperty", null, rowIndex);
    } 
    DynamicObject matObj = (DynamicObject)newValue;
    String changeType = MMCUtils.getDataModelStringData(dm, CHANGETYPE, changeData.getRowIndex());
    long matId = matObj.getLong("id");
    // The manufacturing info is searched by the organization's base-data filter plus masterid
    // equal to the picked material id; loadSingle yields one record or null.
    QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", changeOrg);
    QFilter matFilter = new QFilter(MASTERID, "=", Long.valueOf(matId));
    DynamicObject matInfo = BusinessDataServiceHelper.loadSingle("bd_materialmftinfo", 
        new QFilter[] { orgFilter, matFilter });
    // Defaults are skipped only when the row's change type is C and the edited field is
    // entrymaterialid. For example, change type C with propertyName new_entrymaterialid still gets
    // the defaults, and so does change type B with entrymaterialid.
    if (!"C".equals(changeType) || !"entrymaterialid".equals(propertyName)) {
      
      DynamicObject baiscObj = matObj.getDynamicObject("baseunit");
      String configproperties = matObj.getString("configproperties");
      dm.setValue("entryunit", baiscObj, rowIndex);
      // Jump level is first reset to false, and then set to "1" only when the manufacturing info's
      // material attribute is 10020.
      dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
      dm.setValue("entryisbackflush", "A", rowIndex);
      dm.setValue("entryissuemode", "11010", rowIndex);
      dm.setValue(PROP_ENTRYCONFIGPROPERTIES, configproperties, rowIndex);
      if (null != matInfo) {
        String materialattr = matInfo.getString("materialattr");
        
        dm.setValue("entrymaterialattr", matInfo.getString("materialattr"), rowIndex);
        if ("10020".equals(materialattr)) {
          dm.setValue("entryisjumplevel", "1", rowIndex);
        }
      } 
    } 
    // Runs in every case past the early return, so a null matInfo clears the target field when the
    // organization has no manufacturing info.
    dm.setValue(bomMFTInfoFiled, matInfo, rowIndex);
  }

  
  /**
   * 根据BOM的变更类型设置界面显示<br>
   * 用于[规则控制]标签页和[工序因子设置]标签页显示
   * 
   * @param fv BOMHead 视图接口
   * @param changType
   */
  public static void initRuleAndWorkControlV(IFormView fv, String changType) {
    if (fv == null) {
      return;
    }
    // changType must not be null, because a string switch throws NullPointerException on null.
    // Codes outside A–H leave both tabs as they are.
    switch (changType) {
    case "A":
    case "B":
    case "F":
    case "H":
      fv.setVisible(true, new String[] { "tabpage_chararule" });
      fv.setVisible(true, new String[] { "workstationtab" });
      break;
    case "C":
    case "D":
    case "E":
    case "G":
      // For C, D, E and G the rule tab and the workstation tab are hidden together.
      fv.setVisible(false, new String[] { "tabpage_chararule" });
      fv.setVisible(false, new String[] { "workstationtab" });
    }
  }
  
  /**
   * 删除组件，校验并删除
   *
   * @param bomInfo BOM数据包
   * @param delEntry 批量编辑数据包
   * @param logEntryErrorMsg 日志错误信息
   * @return 返回删除结果
   */
  public static boolean handleDelEntry(DynamicObject bomInfo, DynamicObject delEntry, StringBuilder logEntryErrorMsg,
      List<String> modifyField, String opType) {
    // Null input fails without writing a message.
    if (bomInfo == null || delEntry == null) {
      return false;
    }
    // The number is used only in the failure messages.
    DynamicObject modifyMateril = MMCUtils.getDynamicObjectDynamicObjectData(delEntry, "entrymaterialid");
    String modifyMaterilNumber = MMCUtils.getDynamicObjectStringData(modifyMateril, "number");
    DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
    // Filled by checkBomExistEntry with the BOM's own row objects, so changes made to these rows
    // are changes to bomInfo, and handleBomEntry can find them again in the entry collection.
    DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
    String bomNumber = bomInfo.getString("number");
    if (entryDOC == null) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String.format(
          ResManager.loadKDString("失败，%1$s不存在分录。", "BatchBomEditBusiness_8", "mmc-pdm-business", new Object[0]), 
          new Object[] { bomNumber }));
      return false;
    } 
    // A true result means no row matched. A row matches when it has the same material, version and
    // auxiliary property, is not a replace row, and has a validity window that contains delEntry's
    // valid date. A null opKey is passed so that no dates are rewritten at this stage.
    boolean existEntry = checkBomExistEntry(entryDOC, delEntry, modifyBomEntryDOC, null);
    if (existEntry) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String.format(
          ResManager.loadKDString("失败，%1$s在BOM中不存在。", "BatchBomEditBusiness_9", "mmc-pdm-business", new Object[0]), 
          new Object[] { modifyMaterilNumber }));
      return false;
    } 
    // Drops matched rows whose configured code differs from delEntry's code; a true result means
    // no row was left.
    boolean confCode = checkBomEntryConfCode(delEntry, modifyBomEntryDOC);
    if (confCode) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String.format(
          ResManager.loadKDString("失败，%1$s对应配置在BOM中不存在。", "BatchBomEditBusiness_10", "mmc-pdm-business", new Object[0]), 
          new Object[] { modifyMaterilNumber }));
      return false;
    } 
    // bomInfo must carry a BOM type, since its isversion flag is read without a null check.
    DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
    boolean isVersion = bomTypeDO.getBoolean("isversion");
    // For opType D each remaining row's invalid date is moved here, after the configured-code
    // filter, and the row is then checked. The first failure stops the loop, but changes already
    // made to rows are kept.
    for (DynamicObject modifyBomEntryDO : modifyBomEntryDOC) {
      // The result is ignored. The call is made for its code D effect of moving the row's invalid
      // date.
      checkBomEntryValidDate(delEntry, modifyBomEntryDO, opType);
      int seq = MMCUtils.getDynamicObjectIntegerData(modifyBomEntryDO, "seq");
      // Each row is checked for valid dates first and then for entry rules. The message prefix and
      // the localized fragments are joined into one failure message.
      String checkValidDate = CheckBOMUtils.checkValidDate(modifyBomEntryDO, seq);
      if (!StringUtils.isEmpty(checkValidDate)) {
        logEntryErrorMsg.append(getOpTypeMsg(opType));
        logEntryErrorMsg.append(ResManager.loadKDString("失败，变更后", "BatchBomEditBusiness_11", 
            "mmc-pdm-business", new Object[0]))
        .append(checkValidDate);
        return false;
      } 
      String entryInfo = CheckBOMUtils.checkEntry(modifyBomEntryDO, isVersion, seq);
      if (!StringUtils.isBlank(entryInfo)) {
        logEntryErrorMsg.append(getOpTypeMsg(opType));
        logEntryErrorMsg.append(ResManager.loadKDString("后，BOM", "BatchBomEditBusiness_12", "mmc-pdm-business", new Object[0]))
        .append(entryInfo);
        return false;
      } 
    } 
    // Reached only when every matched row passed both checks.
    handleBomEntry(bomInfo, delEntry, opType, modifyBomEntryDOC, modifyField);
    return true;
  }

  /**
   * 根据修改类型，修改BOM组件明细数据<br>
   *
   * @param bomInfo BOM数据包
   * @param batchEntry 批量编辑数据
   * @param opType 批量编辑操作类型
   * @param opEntryDOC BOM中需要修改的行
   * @param modifyField 修改字段
   */
  private static void handleBomEntry(DynamicObject bomInfo, DynamicObject batchEntry, String opType, DynamicObjectCollection opEntryDOC, List<String> modifyField) {
    DynamicObjectCollection bomEntryDOC = bomInfo.getDynamicObjectCollection("entry");
    // Properties of the BOM entry row type; only the append path uses them.
    DataEntityPropertyCollection properties = bomEntryDOC.getDynamicObjectType().getProperties();
    DataEntityPropertyCollection newEntryProperties = batchEntry.getDynamicObjectType().getProperties();
    // For every operation code, the ids of the batch row's qtyentry children are cleared in place
    // before dispatch.
    handleQtyEntryPK(batchEntry.getDynamicObjectCollection("qtyentry"));
    // Codes A–D have no case here, so for them this call changes nothing beyond the id clearing;
    // opType must not be null.
    switch (opType) {
      case "E":
      case "G":
        // E and G remove the matched rows, F appends one row built from the batch row, and H
        // overwrites the selected fields on each matched row.
        bomInfoDelEntry(opEntryDOC, bomEntryDOC);
        break;
      case "F":
        bomInfoAddFeatureType(bomEntryDOC, properties, batchEntry, newEntryProperties);
        break;
      case "H":
        bomInfoUpdateFeatureType(opEntryDOC, bomEntryDOC, batchEntry, modifyField, properties);
        break;
    } 
  }

  /**
   * 选项类修改行为处理
   *
   * @param opEntryDOC BOM中需要修改的行
   * @param bomEntryDOC BOM主数据
   * @param batchEntry 批量编辑行
   * @param modifyField 有意义的修改字段
   * @param properties BOM实体属性
   */
  private static void bomInfoUpdateFeatureType(DynamicObjectCollection opEntryDOC, DynamicObjectCollection bomEntryDOC, DynamicObject batchEntry, List<String> modifyField, DataEntityPropertyCollection properties) {
    if (opEntryDOC == null || opEntryDOC.isEmpty()) {
      return;
    }
    // Turns form field names into entry property names. Names containing _ctrl, _qty or _set are
    // cut at the first underscore, so setupentry_set becomes setupentry and opt_ctrl becomes opt;
    // other names are kept as they are.
    List<String> propList = new ArrayList<>(32);
    modifyField.forEach(fieldName -> {
          if (!StringUtils.contains(fieldName, "_ctrl") && !StringUtils.contains(fieldName, "_qty") && !StringUtils.contains(fieldName, "_set")) {
            propList.add(fieldName);
          } else {
            propList.add(fieldName.substring(0, fieldName.indexOf("_")));
          } 
        });
    // Keeps only names that are real properties of the BOM entry type, in property order and each
    // once, even if propList repeats a name.
    List<String> mPropList = new ArrayList<>(32);
    properties.forEach(property -> {
          if (propList.contains(property.getName())) {
            mPropList.add(property.getName());
          }
        });
    // Added after mPropList was built, so entrymaterialid appears only in the log line and is not
    // copied.
    propList.add("entrymaterialid");
    logger.info(String.format("修改字段：%s", propList));
    // Every matched row receives the same values from the one batch row.
    for (DynamicObject opEntry : opEntryDOC) {
      handlePropertyData(mPropList, batchEntry, opEntry, "H");
    }
   }

  /**
   * 将新增的子行数据赋值给BOM原单据opEntry中
   * 
   * @param propField 对应字段
   * @param newEntry 批量修改页修改后的数据
   * @param opEntry 可修改的明细行
   * @param opType 操作类型
   * @return 赋值后的明细行，参数为空时返回null
   */
  private static DynamicObject handlePropertyData(List<String> propField, DynamicObject newEntry, DynamicObject opEntry, String opType) {
    // Any null argument gives null and changes nothing.
    if (propField == null || newEntry == null || opEntry == null) {
      return null;
    }
    // For code C the three replacement fields are written first; a field of the same name in
    // propField is applied afterwards and wins.
    if (StringUtils.equals(opType, "C")) {
      DynamicObject replaceMaterial = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, NEW_ENTRYMATERIAL);
      DynamicObject replaceVersion = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, NEW_ENTRYVERSION);
      DynamicObject replaceAux = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, NEW_ENTRYAUXPROPERTY);
      opEntry.set("entrymaterial", replaceMaterial);
      opEntry.set("entryversion", replaceVersion);
      opEntry.set("entryauxproperty", replaceAux);
    } 
    for (String field : propField) {
      // Plain fields are copied value by value. The four child collections are instead rebuilt
      // through updateChildEntry.
      if (!"qtyentry".equals(field) && 
          !"setupentry".equals(field) && 
          !StringUtils.equals("subentryentity", field) && 
          !StringUtils.equals("workstationentry", field)) {
        opEntry.set(field, newEntry.get(field));
      } else {
        
        Object opQtyEntryObj = opEntry.get(field);
        Object newQtyEntryObj = newEntry.get(field);
        // If either side is not a collection, the field is left unchanged.
        if (opQtyEntryObj instanceof DynamicObjectCollection && 
            
            newQtyEntryObj instanceof DynamicObjectCollection) {
          updateChildEntry((DynamicObjectCollection)opQtyEntryObj, (DynamicObjectCollection)newQtyEntryObj, opType);
        }
      } 
    } 
    return opEntry;
  }

  /**
   * 编辑子行数据
   *
   * @param opQtyEntryDOC 备料明细数据
   * @param changeEntry 变更数据
   * @param type  数量 作业 或者工序
   */
  private static void updateChildEntry(DynamicObjectCollection opQtyEntryDOC, DynamicObjectCollection changeEntry, String type) {
    if (changeEntry == null || opQtyEntryDOC == null) {
      return;
    }
    // The property list comes from the target child type, so only properties that exist there are
    // copied.
    DataEntityPropertyCollection properties = opQtyEntryDOC.getDynamicObjectType().getProperties();
    // Existing child rows are removed first, so the result mirrors changeEntry. An empty
    // changeEntry therefore leaves no child rows at all.
    if (opQtyEntryDOC.size() > 0) {
      opQtyEntryDOC.clear();
    }
    for (DynamicObject dynamicObject : changeEntry) {
      // With no property list the collection stays cleared and nothing is added.
      if (properties != null) {
        DynamicObject addRow = opQtyEntryDOC.addNew();
        for (IDataEntityProperty proName : properties) {
          // id is left null so each BOM row gets its own child keys, also when several rows take
          // the same batch rows.
          if (StringUtils.equals("id", proName.getName())) {
            addRow.set(proName, null);
            continue;
          } 
          addRow.set(proName, dynamicObject.get(proName));
        }
      } 
    } 
  }
  
  /**
   * 判断是否允许配置编码修改
   * 
   * @param propList 修改字段
   * @param bomTypeDO BOM类型
   */
  public static void isConfigCodeEdit(List<String> propList, DynamicObject bomTypeDO) {
    // A null or empty list is left alone.
    if (propList == null || propList.isEmpty()) {
      return;
    }
    if (bomTypeDO != null) {

      // The configured code stays editable only on sale BOMs. Otherwise it is removed from the
      // caller's list, which must therefore be modifiable. With no BOM type the list is left
      // unchanged.
      boolean issalebom = MMCUtils.getDynamicObjectBooleanData(bomTypeDO, "issalebom");
      if (!issalebom || !propList.contains(CONFIG_CODE)) {
        propList.remove(CONFIG_CODE);
      }
    } 
  }

  /**
   * 删除操作
   * 待处理行在BOM分录中存在，则从BOM分录中删除
   *
   * @param opEntryDOC 待删除的行
   * @param bomEntryDOC BOM主体数据包
   */
  private static void bomInfoDelEntry(DynamicObjectCollection opEntryDOC, DynamicObjectCollection bomEntryDOC) {
    if (opEntryDOC == null || opEntryDOC.isEmpty()) {
      return;
    }
    // Removal happens in bomEntryDOC while the index runs over opEntryDOC, so the index stays
    // valid.
    for (int i = 0; i < opEntryDOC.size(); i++) {
      DynamicObject opEntryDO = opEntryDOC.get(i);
      // contains relies on the rows being the objects taken from this same collection.
      if (opEntryDO != null && bomEntryDOC.contains(opEntryDO)) {
        
        bomEntryDOC.remove(opEntryDO);
      }
    } 
  }

  /**
   * 选项类新增子行
   *
   * @param bomEntryDOC bom主体
   * @param properties BOM实体属性
   * @param newEntry 新DO
   * @param newEntryProperties
   */
  private static void bomInfoAddFeatureType(DynamicObjectCollection bomEntryDOC, DataEntityPropertyCollection properties, DynamicObject newEntry, DataEntityPropertyCollection newEntryProperties) {
    if (bomEntryDOC == null) {
      return;
    }
    // The new row is appended first and then filled property by property from the BOM entry type.
    DynamicObject addNew = bomEntryDOC.addNew();
    for (int i = 0; i < properties.size(); i++) {
      String proName = properties.get(i).getName();
      // The four child collections are filled through addQtyEntry, which clears the copied ids,
      // instead of being assigned.
      if (StringUtils.equals("qtyentry", proName) || 
          StringUtils.equals("setupentry", proName) || 
          StringUtils.equals("subentryentity", proName) || 
          StringUtils.equals("workstationentry", proName)) {
        
        Object bomQtyEntryObj = addNew.get(proName);
        Object newQtyEntryObj = newEntry.get(proName);
        if (bomQtyEntryObj instanceof DynamicObjectCollection && newQtyEntryObj instanceof DynamicObjectCollection) {
          addQtyEntry((DynamicObjectCollection)bomQtyEntryObj, (DynamicObjectCollection)newQtyEntryObj);
        }
        continue;
      } 
      // Properties missing from the batch row's type keep their defaults on the new row.
      if (newEntryProperties.containsKey(proName)) {

        // For the locale text collection, pkid is cleared on the batch row's locale rows. The
        // collection itself is not assigned to the new row.
        if (StringUtils.equals(proName, "multilanguagetext")) {
          Object multiObj = newEntry.get(proName);
          if (!(multiObj instanceof LocaleDynamicObjectCollection)) {
            continue;
          }
          LocaleDynamicObjectCollection multiDOC = (LocaleDynamicObjectCollection)multiObj;
          for (DynamicObject multiDO : multiDOC) {
            multiDO.set("pkid", null);
          }
          continue;
        } 
        addNew.set(proName, newEntry.get(proName));
      } 
    } 

    // The sequence is the size after the append. With five existing rows the new row gets seq 6.
    addNew.set("seq", Integer.valueOf(bomEntryDOC.size()));
  }

  /**
   * 添加备料明细行、作业计划行
   *
   * @param bomQtyEntry BOM主体数据
   * @param newQtyEntry 新增的子行数据
   */
  private static void addQtyEntry(DynamicObjectCollection bomQtyEntry, DynamicObjectCollection newQtyEntry) {
    if (newQtyEntry == null || bomQtyEntry == null) {
      return;
    }
    // Rows are appended and never cleared; the target here is the child collection of a freshly
    // added row.
    DataEntityPropertyCollection properties = bomQtyEntry.getDynamicObjectType().getProperties();
    for (DynamicObject dynamicObject : newQtyEntry) {
      DynamicObject addRow = bomQtyEntry.addNew();
      for (IDataEntityProperty proName : properties) {
        if (StringUtils.equals("id", proName.getName())) {
          addRow.set(proName, null);
          continue;
        } 
        addRow.set(proName, dynamicObject.get(proName));
      } 
    } 
  }

  /**
   * 处理子行的PK主键
   * 
   * @param dynamicObjectCollection 备料明细或者作业计划
   */
  private static void handleQtyEntryPK(DynamicObjectCollection dynamicObjectCollection) {
    // Clears ids on the caller's own rows, so the batch row is changed by this call.
    if (dynamicObjectCollection == null) {
      return;
    }
    for (DynamicObject dynamicObject : dynamicObjectCollection) {
      dynamicObject.set("id", null);
    }
  }

  /**
   * 根据业务操作Key，获取到对应的字符串信息
   *
   * @param opKey BOM批量编辑业务操作Key
   * @return 返回操作的字符
   */
  public static String getOpTypeMsg(String opKey) {
    String tips = "";
    // opKey must not be null. An unknown code gives an empty prefix. The codes read as: A add
    // component, B modify component, C replace component, D invalidate component, E delete
    // component, F add option type, G delete option type, H modify option type.
    switch (opKey) {
      case "A":
        tips = ResManager.loadKDString("新增组件", "BatchBomEditBusiness_0", "mmc-pdm-business", new Object[0]);
        break;
      case "B":
        tips = ResManager.loadKDString("修改组件", "BatchBomEditBusiness_1", "mmc-pdm-business", new Object[0]);
        break;
      case "C":
        tips = ResManager.loadKDString("替换组件", "BatchBomEditBusiness_2", "mmc-pdm-business", new Object[0]);
        break;
      case "D":
        tips = ResManager.loadKDString("失效组件", "BatchBomEditBusiness_3", "mmc-pdm-business", new Object[0]);
        break;
      case "E":
        tips = ResManager.loadKDString("删除组件", "BatchBomEditBusiness_4", "mmc-pdm-business", new Object[0]);
        break;
      case "F":
        tips = ResManager.loadKDString("新增选项类", "BatchBomEditBusiness_5", "mmc-pdm-business", new Object[0]);
        break;
      case "G":
        tips = ResManager.loadKDString("删除选项类", "BatchBomEditBusiness_6", "mmc-pdm-business", new Object[0]);
        break;
      case "H":
        tips = ResManager.loadKDString("修改选项类", "BatchBomEditBusiness_7", "mmc-pdm-business", new Object[0]);
        break;
    } 
    return tips;
  }

  /**
   * 按配置编码过滤待修改的BOM分录，移除配置编码与修改行不一致的分录 <br>
   * 存在配置编码一致的分录时返回false，否则返回true
   *
   * @param modifyEntry 修改行
   * @param modifyBomEntryDOC 修改条件-BOM分录记录
   */
  public static boolean checkBomEntryConfCode(DynamicObject modifyEntry, DynamicObjectCollection modifyBomEntryDOC) {
    boolean flag = true;
    // Null input counts as "no match".
    if (modifyEntry == null || modifyBomEntryDOC == null) {
      return flag;
    }
    DynamicObjectCollection mutexDOC = new DynamicObjectCollection();
    DynamicObject confCodeDO = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, CONFIG_CODE);
    // Codes are compared by primary key. For example, with a batch code 10 and BOM rows coded 10,
    // 20 and 10, the row with 20 is removed and false is returned. If no row has code 10, every
    // row is removed and true is returned.
    long confCodePK = MMCUtils.getDynamicObjectPK(confCodeDO);
    for (DynamicObject mEntryDO : modifyBomEntryDOC) {
      DynamicObject bomConfCodeDO = MMCUtils.getDynamicObjectDynamicObjectData(mEntryDO, CONFIG_CODE);
      long bomConfCodePK = MMCUtils.getDynamicObjectPK(bomConfCodeDO);
      if (bomConfCodePK == confCodePK) {
        flag = false;
        continue;
      } 
      mutexDOC.add(mEntryDO);
    } 
    
    // Removal is done after the scan so that the collection is not changed while it is being
    // iterated.
    for (DynamicObject mutexDO : mutexDOC) {
      modifyBomEntryDOC.remove(mutexDO);
    }
    return flag;
  }

  /**
   * 检验BOM中是否存在对应的分录内容，存在的分录数据放入modifyEntryDOC
   *
   * @param bomEntry BOM主体分录数据
   * @param modifyEntry 修改明细数据
   * @param modifyEntryDOC 修改后明细数据
   * @param opKey
   * @return true表示BOM中不存在对应的分录
   */
  public static boolean checkBomExistEntry(DynamicObjectCollection bomEntry, DynamicObject modifyEntry, DynamicObjectCollection modifyEntryDOC, String opKey) {
    if (bomEntry == null || modifyEntry == null) {
      return true;
    }
    boolean resultFlag = true;
    DynamicObject modifyMaterial = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entrymaterial");
    long mMaterialPK = MMCUtils.getDynamicObjectPK(modifyMaterial);
    DynamicObject modifyVersion = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryversion");
    long mVersionPK = MMCUtils.getDynamicObjectPK(modifyVersion);
    DynamicObject modifyAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(modifyEntry, "entryauxproperty");
    long mAuxproAOPK = MMCUtils.getDynamicObjectPK(modifyAuxproAO);
    StringBuilder modifyEntryStr = new StringBuilder();
    // The key is the three primary keys written as decimal text with no separator; for example,
    // PKs 12, 3 and 45 give "12345".
    modifyEntryStr.append(mMaterialPK).append(mVersionPK).append(mAuxproAOPK);
    for (DynamicObject entry : bomEntry) {
      DynamicObject entryMaterial = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterial");
      long eMaterialPK = MMCUtils.getDynamicObjectPK(entryMaterial);
      DynamicObject entryVersion = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryversion");
      long eVersionPK = MMCUtils.getDynamicObjectPK(entryVersion);
      DynamicObject entryAuxproAO = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entryauxproperty");
      long eAuxproAOPK = MMCUtils.getDynamicObjectPK(entryAuxproAO);
      StringBuilder entryEntryStr = new StringBuilder();
      entryEntryStr.append(eMaterialPK).append(eVersionPK).append(eAuxproAOPK);
      // Rows flagged as replace rows are never matched.
      boolean isRepalce = MMCUtils.getDynamicObjectBooleanData(entry, "entryisreplace");
      if (StringUtils.equals(modifyEntryStr, entryEntryStr) && !isRepalce) {
        // The batch row's valid date must fall inside the row's window. With opKey D this call
        // also moves the matched row's invalid date.
        boolean outOfValidDate = checkBomEntryValidDate(modifyEntry, entry, opKey);
        if (!outOfValidDate) {
          resultFlag = false;
          // Every row that matches is collected, not just the first, so modifyEntryDOC must be
          // non-null when a match is possible.
          modifyEntryDOC.add(entry);
        } 
      } 
    } 
    return resultFlag;
  }

  /**
   * 判断修改的生效时间是否在BOM组件的有效期内，失效操作时同时调整BOM组件的失效时间
   *
   * @param modifyEntry 修改的组件
   * @param bomEntry BOM中的组件
   * @param opKey
   * @return 在有效期内返回false，否则返回true
   */
  public static boolean checkBomEntryValidDate(DynamicObject modifyEntry, DynamicObject bomEntry, String opKey) {
    // Null input counts as outside the window.
    if (modifyEntry == null || bomEntry == null) {
      return true;
    }
    boolean resultFlag = true;
    Date modifVaildDate = MMCUtils.getDynamicObjectDateData(modifyEntry, "entryvaliddate");
    Date bomEntryValidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryvaliddate");
    Date bomEntryInvalidDate = MMCUtils.getDynamicObjectDateData(bomEntry, "entryinvaliddate");
    
    // Both bounds are inclusive, so a valid date equal to the row's start or end counts as inside.
    if (!modifVaildDate.before(bomEntryValidDate) && !modifVaildDate.after(bomEntryInvalidDate)) {
      
      // For opType D this check also writes to the BOM row, before any later validation, so it
      // stays changed even if the caller then fails.
      if (StringUtils.equals(opKey, "D")) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(modifVaildDate);
        // The row's invalid date becomes one second before the
        // modified valid date. The calendar is lenient, so 10:00:00 becomes 09:59:59 and the
        // minute rolls back.
        int second = calendar.get(Calendar.SECOND) - 1;
        calendar.set(Calendar.SECOND, second);
        Date invalidDate = calendar.getTime();
        bomEntry.set("entryinvaliddate", invalidDate);
        logger.info(String.format("失效组件：原失效时间为%s，失效操作后失效时间为%s；", new Object[] { bomEntryInvalidDate, invalidDate }));
      } 
      resultFlag = false;
    } 
    return resultFlag;
  }

  /**
   * 选配，替换，失效首先进行基础数据比对，对于物料相同的组件，做出返回 <br>
   * 无法新增的分录FeatureType，不进行新增操作
   *
   * @param changeOrg 要修改的组织
   * @param bomInfo BOM主数据
   * @param newFeatureTypeEntry 符合条件的新增子行
   * @param logEntryErrorMsg 日志提醒内容
   * @return 返回处理结果，true处理成功，false处理失败
   */
  public static boolean handleFeatureTypeEntry(Long changeOrg, DynamicObject bomInfo, 
 DynamicObject newFeatureTypeEntry, StringBuilder logEntryErrorMsg, 
 List<String> modifyField, String opType) {
    if (bomInfo == null || newFeatureTypeEntry == null) {
      return false;
    }
    // A missing builder is replaced by a local one, so messages written from here on do not reach
    // the caller.
    if (logEntryErrorMsg == null) {
      logEntryErrorMsg = new StringBuilder();
    }
    DynamicObjectCollection entryDOC = bomInfo.getDynamicObjectCollection("entry");
    DynamicObjectCollection modifyBomEntryDOC = new DynamicObjectCollection();
    DynamicObject bomTypeDO = bomInfo.getDynamicObject("type");
    boolean isVersion = bomTypeDO.getBoolean("isversion");
    // The batch row's seq is used only as the row number in messages.
    int row = newFeatureTypeEntry.getInt("seq");
    DynamicObject materialOrFeatureTypeDO = null;
    String materialOrFeatureTypeNumber = "";
    String tipsMsg = "";
    // Component codes A–E report the material number, while option-type codes F–H report the
    // option type's name. An unknown code leaves both empty, and a null code throws.
    switch (opType) {
      case "E":
        materialOrFeatureTypeDO = 
          MMCUtils.getDynamicObjectDynamicObjectData(newFeatureTypeEntry, "entrymaterialid");
        materialOrFeatureTypeNumber = MMCUtils.getDynamicObjectStringData(materialOrFeatureTypeDO, "number");
        tipsMsg = ResManager.loadKDString("组件编码", "BatchBomEditBusiness_14", "mmc-pdm-business", new Object[0]);
        break;
      case "A":
      case "B":
      case "C":
      case "D":
        materialOrFeatureTypeDO = 
          MMCUtils.getDynamicObjectDynamicObjectData(newFeatureTypeEntry, "entrymaterialid");
        materialOrFeatureTypeNumber = MMCUtils.getDynamicObjectStringData(materialOrFeatureTypeDO, "number");
        tipsMsg = ResManager.loadKDString("组件编码", "BatchBomEditBusiness_14", "mmc-pdm-business", new Object[0]);
        break;
      case "F":
      case "G":
      case "H":
        materialOrFeatureTypeDO = 
          MMCUtils.getDynamicObjectDynamicObjectData(newFeatureTypeEntry, "featuretype");
        materialOrFeatureTypeNumber = MMCUtils.getDynamicObjectStringData(materialOrFeatureTypeDO, "name");
        tipsMsg = ResManager.loadKDString("选项类", "BatchBomEditBusiness_15", "mmc-pdm-business", new Object[0]);
        break;
    } 
    
    // The main-product check always passes for F, G and H.
    if (checkHeaderEntryRepeat(bomInfo, newFeatureTypeEntry, opType)) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String.format(
          ResManager.loadKDString("失败，第%1$s行%2$s[%3$s]与BOM主产品一致。", "BatchBomEditBusiness_13", "mmc-pdm-business", new Object[0]), new Object[] { Integer.valueOf(row), tipsMsg, materialOrFeatureTypeNumber }));
      return false;
    } 
    Boolean coIsProduct = MMCUtils.getDynamicObjectBooleanData(bomInfo, "iscoproduct");
    boolean checkCoProduct = false;
    // Co-products are checked only when the BOM is flagged as having them.
    if (coIsProduct.booleanValue()) {
      DynamicObjectCollection coProductDOC = bomInfo.getDynamicObjectCollection("copentry");
      DynamicObject bomVersionDO = MMCUtils.getDynamicObjectDynamicObjectData(bomInfo, "version");
      checkCoProduct = checkNewEntryCoproduct(coProductDOC, newFeatureTypeEntry, bomVersionDO, opType);
    } 
    if (checkCoProduct) {
      logEntryErrorMsg.append(getOpTypeMsg(opType));
      logEntryErrorMsg.append(String.format(
          ResManager.loadKDString("失败，第%1$s行%2$s[%3$s]与BOM联副产品一致。", "BatchBomEditBusiness_16", "mmc-pdm-business", new Object[0]), new Object[] { Integer.valueOf(row), tipsMsg, materialOrFeatureTypeNumber }));
      return false;
    } 
    // Only codes G and H collect rows: those whose option type has the same primary key as the
    // batch row's. Every other code gets an empty collection.
    modifyBomEntryDOC = findHandleEntryToBOM(entryDOC, newFeatureTypeEntry, opType);
    // An empty result is a failure only for G and H, since writeFailTips lets every other code
    // through.
    if ((modifyBomEntryDOC == null || modifyBomEntryDOC.isEmpty()) && 
      !writeFailTips(logEntryErrorMsg, opType, row, tipsMsg, materialOrFeatureTypeNumber)) {
      return false;
    }
    // Entry rules are checked on the batch row itself, and that message is appended without the
    // operation prefix.
    String entryInfo = CheckBOMUtils.checkEntry(newFeatureTypeEntry, isVersion, row);
    if (!StringUtils.isBlank(entryInfo)) {
      logEntryErrorMsg.append(entryInfo);
      return false;
    } 
    handleBomEntry(bomInfo, newFeatureTypeEntry, opType, modifyBomEntryDOC, modifyField);
    return true;
  }

  /**
   * 选项类操作失败书写日志内容
   *
   * @param logEntryErrorMsg 日志信息
   * @param opType 操作类型
   * @param row 操作行
   * @param tipsMsg
   * @param matNumber
   * @return 返回日志错误内容
   */
  private static boolean writeFailTips(StringBuilder logEntryErrorMsg, String opType, int row, String tipsMsg, String matNumber) {
    // A true result means "carry on", so a missing builder never causes a failure.
    if (logEntryErrorMsg == null) {
      return true;
    }
    if (!StringUtils.equals("H", opType) && 
      !StringUtils.equals("G", opType)) {
      return true;
    }
    logEntryErrorMsg.append(getOpTypeMsg(opType));
    logEntryErrorMsg.append(String.format(
        ResManager.loadKDString("失败，第%1$s行%2$s[%3$s]在BOM中不存在。", "BatchBomEditBusiness_18", "mmc-pdm-business", new Object[0]), new Object[] { Integer.valueOf(row), tipsMsg, matNumber }));
    return false;
  }

  /**
   * 获取待执行的BOM分录数据
   *
   * @param bomEntryDOC bom分录
   * @param batchEntryDO 批量编辑数据包
   * @return 返回符合批量编辑条件的行
   */
  private static DynamicObjectCollection findHandleEntryToBOM(DynamicObjectCollection bomEntryDOC, DynamicObject batchEntryDO, String opType) {
    DynamicObjectCollection handleEntryDOC = new DynamicObjectCollection();
    // Appending codes F and A never look at existing rows.
    if (bomEntryDOC == null || 
      StringUtils.equals("F", opType) || 
      StringUtils.equals("A", opType)) {
      return handleEntryDOC;
    }
    DynamicObject batchEntryFeatureTypeDO = 
      MMCUtils.getDynamicObjectDynamicObjectData(batchEntryDO, "featuretype");
    MMCUtils.getDynamicObjectDynamicObjectData(batchEntryDO, "entrymaterialid");
    for (DynamicObject bomEntryDO : bomEntryDOC) {
      
      DynamicObject bomEntryFeatureTypeDO = MMCUtils.getDynamicObjectDynamicObjectData(bomEntryDO, "featuretype");
      // Rows where either side has no option type are skipped.
      if ((StringUtils.equals("G", opType) || StringUtils.equals("H", opType)) && 
        batchEntryFeatureTypeDO != null && bomEntryFeatureTypeDO != null) {
        
        Long batchEntryTypePK = MMCUtils.getDynamicObjectPK(batchEntryFeatureTypeDO);
        Long bomEntryTypePK = MMCUtils.getDynamicObjectPK(bomEntryFeatureTypeDO);
        if (batchEntryTypePK.longValue() == bomEntryTypePK.longValue()) {
          handleEntryDOC.add(bomEntryDO);
        }
        continue;
      } 
    } 
    return handleEntryDOC;
  }

  /**
   * 获取BOS组织的名称
   *
   * @param changeOrg BOS组织ID
   * @return 组织名称，未查询到返回""
   */
  private static String getOrgName(Long changeOrg) {
    String org = "";
    try {
      // Only KDBizException is caught; in that case the name stays "".
      QFilter orgQFilter = new QFilter("id", "in", changeOrg);
      DynamicObject queryOne = QueryServiceHelper.queryOne("bos_org", "number,name", new QFilter[] { orgQFilter });
      org = MMCUtils.getDynamicObjectStringData(queryOne, "name");
    } catch (KDBizException e) {
      logger.info("query org error, Please contact the system administrator.");
    } 
    return org;
  }
  
  /**
   * 新DO是否与BOM联产品一致<br>
   * 选项类操作不需要判断是否与BOM联产品一致
   *
   * @param coproductDOC 联副产品
   * @param newEntry 新DO
   * @return 判断结果 true 重复
   */
  public static boolean checkNewEntryCoproduct(DynamicObjectCollection coproductDOC, DynamicObject newEntry, DynamicObject bomVersionDO, String opType) {
    if (coproductDOC == null || newEntry == null) {
      return false;
    }
    // Option-type codes never clash with co-products.
    if (StringUtils.equals("F", opType) || 
      StringUtils.equals("G", opType) || 
      StringUtils.equals("H", opType)) {
      return false;
    }
    // This reads the row's own change type, defaulting to A, unlike checkHeaderEntryRepeat, which
    // goes by the operation code.
    String changeType = MMCUtils.getDynamicObjectStringData(newEntry, CHANGETYPE, "A");
    String materialField = "entrymaterialid";
    if (StringUtils.equals(changeType, "C")) {
      materialField = NEW_ENTRYMATERIAL_ID;
    }
    DynamicObject materialInfo = MMCUtils.getDynamicObjectDynamicObjectData(newEntry, materialField);
    if (materialInfo == null) {
      return false;
    }
    StringBuilder materialMsg = new StringBuilder();
    materialMsg.append(materialInfo.getPkValue());
    // Compares primary keys as text and stops at the first co-product with the same material. A
    // co-product row without a material gives "" for its key.
    for (DynamicObject coproductInfo : coproductDOC) {
      StringBuilder copMaterialMsg = new StringBuilder();
      DynamicObject copMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(coproductInfo, "copentrymaterial");
      if (copMaterialDO != null) {
        copMaterialMsg.append(copMaterialDO.getPkValue());
      }
      if (StringUtils.equals(copMaterialMsg.toString(), materialMsg.toString())) {
        return true;
      }
    } 
    return false;
  }
  
  /**
   * 新增的DO与BOM主产品是否一致
   *
   * @param bomInfo BOM主体
   * @param newEntry 新DO
   * @return 判断结果 true 重复
   */
  public static boolean checkHeaderEntryRepeat(DynamicObject bomInfo, DynamicObject newEntry, String opType) {
    if (bomInfo == null || newEntry == null) {
      return false;
    }
    if (StringUtils.equals("F", opType) || 
      StringUtils.equals("G", opType) || 
      StringUtils.equals("H", opType)) {
      return false;
    }
    String materialField = "entrymaterialid";
    // For code C it is the replacement material that must differ from the main product.
    if (StringUtils.equals(opType, "C")) {
      materialField = NEW_ENTRYMATERIAL_ID;
    }
    DynamicObject materialInfo = newEntry.getDynamicObject(materialField);
    if (materialInfo == null) {
      return false;
    }
    StringBuilder materialMsg = new StringBuilder();
    StringBuilder bomMsg = new StringBuilder();
    materialMsg.append(materialInfo.getPkValue());
    DynamicObject masterMaterialDO = bomInfo.getDynamicObject("materialid");
    if (masterMaterialDO != null) {
      bomMsg.append(masterMaterialDO.getPkValue());
    }
    // A BOM without a main material gives "" for its key.
    if (StringUtils.equals(materialMsg.toString(), bomMsg.toString())) {
      return true;
    }
    return false;
  }

  /**
   * 根据选项类，设置默认值
   *
   * @param dm DataModel
   * @param changeData 修改数据
   * @param rowIndex 行下标
   */
  public static void setDefaultValueByFeatureType(IDataModel dm, ChangeData changeData, int rowIndex) {
    Object newValue = changeData.getNewValue();
    if (newValue == null) {
      return;
    }
    DynamicObject featureTypeObj = (DynamicObject)newValue;
    // The unit comes from the option type's basicunit. The other defaults match those set when a
    // material is picked.
    DynamicObject basicUnit = featureTypeObj.getDynamicObject("basicunit");
    dm.setValue("entryunit", basicUnit, rowIndex);
    dm.setValue("entryisjumplevel", Boolean.valueOf(false), rowIndex);
    dm.setValue("entryisbackflush", "A", rowIndex);
    dm.setValue("entryissuemode", "11010", rowIndex);
  }
  
  /**
   * 判断BOM类型的性质
   * 
   * @param bomDO BOM对象
   * @param changeTypeParam 变更类型
   * @return 选项类操作且BOM类型不是用途B、配置类型B时返回true
   */
  public static boolean checkBomTypeEntryType(DynamicObject bomDO, String changeTypeParam) {
    boolean isSuccess = false;
    if (bomDO != null) {

      DynamicObject typeDO = MMCUtils.getDynamicObjectDynamicObjectData(bomDO, "type");
      String purpose = MMCUtils.getDynamicObjectStringData(typeDO, "purpose");
      String configType = MMCUtils.getDynamicObjectStringData(typeDO, "configtype");
      // Option-type codes pass unless the BOM type has both purpose B and configuration type B.
      // For example, purpose B with configuration type A returns true, and both B returns false.
      if ((StringUtils.equals("F", changeTypeParam) || 
        StringUtils.equals("G", changeTypeParam) || 
        StringUtils.equals("H", changeTypeParam)) && (
        !StringUtils.equals("B", purpose) || !StringUtils.equals("B", configType))) {
        isSuccess = true;
      }
    } 
    return isSuccess;
  }
  
  /**
   * 校验BOM的组件的物料在批量编辑指定的组织下是否有生产信息
   * 
   * @param bomTypeDO BOM类型
   * @param changeEntry 修改的组建
   * @param opKey 操作类型
   * @param logEntryErrorMsg 信息
   * @param changeType 组件性质
   * @return 判断结果
   */
  public static boolean checkBomMatMftInfo(DynamicObject bomTypeDO, DynamicObject changeEntry, String opKey, StringBuilder logEntryErrorMsg, String changeType) {
    boolean isCheckMatMftInfo = false;
    String purpose = MMCUtils.getDynamicObjectStringData(bomTypeDO, "purpose");
    DynamicObject entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterial");
    DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, "entrymaterialid");
    // For change type C the replacement-side fields are checked instead.
    if ("C".equals(changeType)) {
      entryMaterialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, NEW_ENTRYMATERIAL);
      materialDO = MMCUtils.getDynamicObjectDynamicObjectData(changeEntry, NEW_ENTRYMATERIAL_ID);
    } 
    // A true result means a failure. Only purposes A and C require entrymaterial, which this code
    // treats as the manufacturing info record, and a null value triggers the message.
    if (("A".equals(purpose) || "C".equals(purpose)) && entryMaterialDO == null) {
      String materBumber = MMCUtils.getDynamicObjectStringData(materialDO, "number");
      int row = MMCUtils.getDynamicObjectIntegerData(changeEntry, "seq");
      isCheckMatMftInfo = true;
      logEntryErrorMsg.append(
        String.format(ResManager.loadKDString("%1$s失败，第%2$s行组件编码%3$s的物料生产信息不存在。", "BatchBomEditBusiness_20", "mmc-pdm-business", new Object[0]), new Object[] { 
            getOpTypeMsg(opKey), Integer.valueOf(row), materBumber }));
    } 
    return isCheckMatMftInfo;
  }
  
  /**
   * 制造BOM不允许维护配置件或特征件，返回提示信息
   */
  public static String checkEntryLegal(String purpose, DynamicObject entry) {
    StringBuilder msg = new StringBuilder();
    // Only purpose A is checked; any other purpose gives an empty message.
    if (!"A".equals(purpose)) {
      return msg.toString();
    }
    DynamicObject entryMat = MMCUtils.getDynamicObjectDynamicObjectData(entry, "entrymaterialid");
    String configProp = MMCUtils.getDynamicObjectStringData(entryMat, "configproperties");
    String number = MMCUtils.getDynamicObjectStringData(entryMat, "number");
    // Configuration property 2 or 3 produces the message; any other value gives an empty string,
    // which callers can treat as valid.
    if ("2".equals(configProp) || "3".equals(configProp)) {
      msg.append(String.format(ResManager.loadKDString("%1$s为配置件或特征件，制造BOM不允许维护配置件或者特征件。", "BatchBomEditBusiness_19", "mmc-pdm-business", new Object[0]), new Object[] { number }));
    }
    return msg.toString();
  }
}
