package kd.bos.dataentity.entity;

/** Stand-in host: the values of a multi-select base-data field (none of the stand-in entities has one). */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;
}
