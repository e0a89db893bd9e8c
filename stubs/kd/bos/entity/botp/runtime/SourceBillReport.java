package kd.bos.entity.botp.runtime;

/** Stand-in host: how one source bill converted: fully, or with the reason it failed. */
public class SourceBillReport {
    private final String failMessage;

    public SourceBillReport(String failMessage) {
        this.failMessage = failMessage;
    }

    public boolean isFullSuccess() {
        return failMessage == null;
    }

    public String getFailMessage() {
        return failMessage == null ? "" : failMessage;
    }
}
