package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in host: the result of an operation: the primary keys it succeeded on and its errors (empty
 * lists when there are none).
 */
public class OperationResult {
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private List<Object> successPkIds = new ArrayList<>();

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    @Override
    public String toString() {
        return "OperationResult{successPkIds=" + successPkIds + ", errors=" + allErrorOrValidateInfo.size() + "}";
    }
}
