package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/** Stand-in host: the result of an operation: its errors (an empty list when there are none). */
public class OperationResult {
    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }
}
