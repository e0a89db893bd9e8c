package kd.bos.entity.operate.result;

/** Stand-in host: one error or validation message of an operation, on the object with that primary key. */
public interface IOperateInfo {
    String getMessage();

    Object getPkValue();
}
