package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

/**
 * Stand-in host: operations on bills. "save" is the plain save of the stand-in ORM, object by
 * object; an object that cannot be saved gives an error in the result.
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
            } catch (RuntimeException e) {
                result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(entityNumber + ": " + e));
            }
        }
        return result;
    }
}
