package kd.mpscmm.msplan.mservice.service.mrp;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.EntityDef;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in: the planning module's calculation runtime (service mpscmm.msplan.IMRPCalcRuntimeService).
 * initRuntime creates a run log; startCalc runs, in this process and before it returns, the steps
 * an operation lists in calc-operations.properties (every copy on the class path: "operation key =
 * step classes, in order"). Each step is a new object of its class whose doWork(ExecutionEnv, int)
 * is called with its index from 0; its answer (or failure) is written on its step row of the log
 * (entry entryentity). A failed step ends the run; the failure stays on the log, as the caller of a
 * background run never sees it. The scheme's lock is not released here.
 */
public class MRPCalcRuntimeService {

    /** A new run log; its number is the day and a serial ("20300101-0001"). */
    public Long initRuntime(String logEntity) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        EntityDef def = EntityDef.get(logEntity);
        int count = DB.query(new DBRoute("msplan"), "SELECT COUNT(*) FROM " + def.table + " WHERE fnumber LIKE ?",
                new Object[] {day + "-%"}, rs -> rs.next() ? rs.getInt(1) : 0);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(logEntity);
        log.set("id", ORM.create().genLongId(logEntity));
        log.set("number", String.format("%s-%04d", day, count + 1));
        log.set("runstate", "A");
        SaveServiceHelper.save(new DynamicObject[] {log});
        return (Long) log.getPkValue();
    }

    /** Runs the operation's steps on the run log ctxId; answers the id of the run event. */
    public Long startCalc(Long ctxId, Object calcParams, Long orgId, String orgName, String operatModeKey,
            String title, String logEntity) {
        List<String> steps = steps(operatModeKey);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
        DynamicObjectCollection rows = log.getDynamicObjectCollection("entryentity");
        rows.clear();
        for (int i = 0; i < steps.size(); i++) {
            DynamicObject row = rows.addNew();
            row.set("stepidx", i);
            row.set("stepname", steps.get(i).substring(steps.get(i).lastIndexOf('.') + 1));
            row.set("stepstatus", "A");
        }
        log.set("runstate", "B");
        SaveServiceHelper.save(new DynamicObject[] {log});

        Map<String, Object> params = new HashMap<>();
        params.put("orgId", orgId);
        params.put("orgName", orgName);
        params.put("operatModeKey", operatModeKey);
        params.put("title", title);
        ExecutionEnv env = new ExecutionEnv(ctxId, log, params);
        String runState = "C";
        for (int i = 0; i < steps.size(); i++) {
            Date start = new Date();
            String answer;
            String status = "C";
            try {
                Object step = Class.forName(steps.get(i)).getConstructor().newInstance();
                answer = (String) step.getClass().getMethod("doWork", ExecutionEnv.class, int.class).invoke(step, env, i);
            } catch (InvocationTargetException e) {
                answer = String.valueOf(e.getCause());
                status = "D";
            } catch (ReflectiveOperationException e) {
                answer = String.valueOf(e);
                status = "D";
            }
            // the steps write their counts on the log themselves, so it is read again
            DynamicObject current = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
            for (DynamicObject row : current.getDynamicObjectCollection("entryentity")) {
                if (row.getInt("stepidx") == i) {
                    row.set("stepresult", answer);
                    row.set("stepstatus", status);
                    row.set("starttime", start);
                    row.set("endtime", new Date());
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {current});
            if ("D".equals(status)) {
                runState = "D";
                break;
            }
        }
        DynamicObject done = BusinessDataServiceHelper.loadSingle(ctxId, logEntity);
        done.set("runstate", runState);
        done.set("enddate", new Date());
        SaveServiceHelper.save(new DynamicObject[] {done});
        return ORM.create().genLongId("msplan_event");
    }

    private static List<String> steps(String operatModeKey) {
        try {
            for (URL url : Collections.list(MRPCalcRuntimeService.class.getClassLoader()
                    .getResources("calc-operations.properties"))) {
                Properties operations = new Properties();
                try (InputStream in = url.openStream()) {
                    operations.load(in);
                }
                String list = operations.getProperty(operatModeKey);
                if (list != null) {
                    List<String> steps = new ArrayList<>();
                    for (String step : list.split(",")) {
                        steps.add(step.trim());
                    }
                    return steps;
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("no steps for operation " + operatModeKey);
    }
}
