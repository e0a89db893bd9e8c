package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in host: the options of an operation, as named variables (the stand-in operations take none of them). */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
