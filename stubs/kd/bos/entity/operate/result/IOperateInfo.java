package kd.bos.entity.operate.result;

/** Stand-in host: one error or validation message of an operation. */
public interface IOperateInfo {
    String getMessage();
}
