package kd.bos.dataentity;

/** Stand-in host: the options of an operation; here only a parameter type. */
public class OperateOption {
}
