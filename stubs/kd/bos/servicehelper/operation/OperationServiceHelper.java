package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

/**
 * Stand-in host: operations on bills. "save" is the plain save of the stand-in ORM, object by
 * object; an object that cannot be saved gives an error in the result. "submit" and "audit" are the
 * status changes of a bill by its primary key: submit takes billstatus A (saved) to B (submitted),
 * audit takes B to C (audited); a bill in another status, or missing, is an error of the result.
 */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        if (!"save".equals(operationKey)) {
            throw new UnsupportedOperationException("stand-in operation " + operationKey + " of " + entityNumber);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject obj : dataEntities) {
            try {
                EntityStore.save(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
            } catch (RuntimeException e) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(obj.getPkValue(), entityNumber + ": " + e));
            }
        }
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        String from;
        String to;
        if ("submit".equals(operationKey)) {
            from = "A";
            to = "B";
        } else if ("audit".equals(operationKey)) {
            from = "B";
            to = "C";
        } else {
            throw new UnsupportedOperationException("stand-in operation " + operationKey + " of " + entityNumber);
        }
        OperationResult result = new OperationResult();
        for (Object pk : pks) {
            DynamicObject bill = EntityStore.load(entityNumber, pk);
            if (bill == null || !from.equals(bill.getString("billstatus"))) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(pk, entityNumber + " " + pk + ": "
                        + operationKey + " needs billstatus " + from + ", not " + (bill == null ? "a missing bill" : bill.getString("billstatus"))));
                continue;
            }
            bill.set("billstatus", to);
            EntityStore.save(bill);
            result.getSuccessPkIds().add(pk);
        }
        return result;
    }
}
