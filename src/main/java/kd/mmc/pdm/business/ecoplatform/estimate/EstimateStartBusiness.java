/*
 * Starts an engineering change evaluation run for one program (scheduling scheme) and
 * organization. A named mutex on the program id keeps two runs of the same program from starting
 * at once. A calculation log record is obtained from the msplan IMRPCalcRuntimeService initRuntime
 * call. writeLog fills it in, then startCalc launches the run under the form key
 * "pdm_ecoestimate_exec". The caller receives the log number. The lock is released here only when
 * starting fails.
 */
package kd.mmc.pdm.business.ecoplatform.estimate;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.operate.MutexHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EstimateStartBusiness {
    private static final String PLANGRAMENTITY = "pdm_planprogram_eco";
    private static final String CACULATE_LOG = "mrp_caculate_log";

    /**
     * paramA and paramB are not read.
     */
    public String start(Long planOrgId,Long schedulingSchemeId,String paramA,String paramB)
    {
        // If the lock is already held, the program's number is loaded only to build the error
        // message. The method then throws before any log is created.
        if (!addDataMutex(schedulingSchemeId))
        {
            DynamicObject program = BusinessDataServiceHelper.loadSingleFromCache(schedulingSchemeId,PLANGRAMENTITY ,"number");
            throw new KDBizException(new ErrorCode("start", String.format(ResManager.loadKDString("工程变更评估运算方案[%1$s]存在正在运行的计划，请等待运算结束或终止运算后再进行计算。","EstimateStartBusiness_01","mmc-pdm-business",new Object[0]), program.getString("number"))),new Object[0]);

        }

        try
        {

            // initRuntime returns the id of a mrp_caculate_log record, which writeLog then loads
            // and fills, so the two calls must run in this order.
            Long logid=(Long)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "initRuntime", new Object[] { CACULATE_LOG });
            DynamicObject log = writeLog(logid, planOrgId, schedulingSchemeId);

            execSchedulingScheme(logid, planOrgId);
            return log.getString("number");
        }
        catch (Exception exception)
        {

             // Frees the program lock on any failure so the program can be started again, then
             // rethrows. On success the lock is left held.
             release(schedulingSchemeId);
            throw exception;
        }

    }

    private void execSchedulingScheme(long ctxId, Long orgId)
    {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");

        String title = ResManager.loadKDString("工程变更评估", "EstimateStartBusiness_02",
                "mmc-pdm-business", new Object[0]);

        // Passes the log id, the org id and name, and the execution form key with its localized
        // title. The returned event id is not kept.
        Long evntid = (Long)DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IMRPCalcRuntimeService", "startCalc", new Object[] {

                ctxId,null, org.getLong("id"), org.getString("name"), "pdm_ecoestimate_exec", title, CACULATE_LOG });
    }

    private boolean addDataMutex(Long schedulingSchemeId)
    {
        StringBuilder errMsg = new StringBuilder();
        // Tries to take the "releasemutex" lock on the program id in pdm_planprogram_eco. It
        // yields false when the lock cannot be acquired, and the message in errMsg is discarded.
        if (!MutexHelper.require(PLANGRAMENTITY, String.valueOf(schedulingSchemeId), "releasemutex", true, errMsg)) {
            return false;
        }
        return true;
    }

    private DynamicObject writeLog(Long ctxId, Long orgId, Long programId)
    {
        String title = ResManager.loadKDString("工程变更评估", "EstimateStartBusiness_02",
                "mmc-pdm-business", new Object[0]);
        DynamicObject schedulingScheme = BusinessDataServiceHelper.loadSingleFromCache(programId, PLANGRAMENTITY);

        // Loads the log record created by initRuntime. Because update is used rather than an
        // insert, the record must already exist.
        DynamicObject caculateLog = BusinessDataServiceHelper.loadSingle(ctxId, CACULATE_LOG);
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        caculateLog.set("createorg", org);
        caculateLog.set("useorg", org);

        caculateLog.set("status", "C");



        caculateLog.set("enable", "1");
        caculateLog.set("plantype", title);
        // Copies the program's id, name and number onto the log so the run can be traced to its
        // program.
        caculateLog.set("plangram", schedulingScheme.getLong("id"));
        caculateLog.set("programname", schedulingScheme.getString("name"));
        caculateLog.set("programnumber", schedulingScheme.getString("number"));
        caculateLog.set("plangramentity", PLANGRAMENTITY);


        // Plan date and start date are each set to the current time, taken by separate calls.
        caculateLog.set("plandate", new Date());

        caculateLog.set("creator", RequestContext.get().getCurrUserId());


        caculateLog.set("startdate", new Date());

        caculateLog.set("operatmode", title);
        caculateLog.set("operatmodekey", "pdm_ecoestimate_exec");

        caculateLog.set("runtype", "ECO");

        SaveServiceHelper.update(caculateLog);

        return caculateLog;
    }

    private void release(Long schedulingSchemeId) {
        MutexHelper.release(PLANGRAMENTITY, "releasemutex", String.valueOf(schedulingSchemeId));
    }
}
