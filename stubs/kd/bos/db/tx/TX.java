package kd.bos.db.tx;

/** Stand-in host: transactions; "required" joins the transaction open on this thread or begins one. */
public class TX {
    public static TXHandle required(String name) {
        return TXHandle.begin(name);
    }
}
