package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.EntityStore;

/** Stand-in host: saves whole objects (header and entries) without an operation's checks. */
public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            EntityStore.save(obj);
        }
        return objs;
    }

    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    /** The "save" operation of the entity on the objects, with its result (see OperationServiceHelper). */
    public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, objs, option);
    }

    /** Writes loaded objects back; the stand-in saves them whole, as save does. */
    public static void update(DynamicObject obj) {
        save(new DynamicObject[] {obj});
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        save(objs);
    }
}
