package kd.macc.cad;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in: the cost module's BOM sync service (macc.cad.syncCostBomService), a whole system of
 * its own; it only records each request it receives in cad_syncrequest.
 */
public class SyncCostBomService {
    public String syncCostBom(String param) {
        DynamicObject request = ORM.create().newDynamicObject("cad_syncrequest");
        request.set("service", "syncCostBom");
        request.set("param", param);
        request.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {request});
        return "true";
    }
}
