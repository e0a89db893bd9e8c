package kd.bos.dataentity;

/** Stand-in host: the options of an operation (the stand-in save takes none of them). */
public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
