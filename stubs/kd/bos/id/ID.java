package kd.bos.id;

import kd.bos.orm.ORM;

/** Stand-in host: global ids, from the same sequence as the ORM's ids. */
public class ID {
    public static long genLongId() {
        return ORM.create().genLongId("id");
    }
}
