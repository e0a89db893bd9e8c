package kd.mpscmm.msplan.mservice.service.mrp;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in: the planning module's run context handed to each step: the run (its log id), the log
 * record and the run's parameter map, which the steps may extend.
 */
public class ExecutionEnv implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Long ctxId;
    private final Object runLog;
    private final Map<String, Object> params;

    public ExecutionEnv(Long ctxId, Object runLog, Map<String, Object> params) {
        this.ctxId = ctxId;
        this.runLog = runLog;
        this.params = params;
    }

    public Long getCtxId() {
        return ctxId;
    }

    public Object getRunLog() {
        return runLog;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
