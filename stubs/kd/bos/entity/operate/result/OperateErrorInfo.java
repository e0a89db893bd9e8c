package kd.bos.entity.operate.result;

/** Stand-in host: an operation's error on one object. */
public class OperateErrorInfo implements IOperateInfo {
    private final String message;

    public OperateErrorInfo(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
