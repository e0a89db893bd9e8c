package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in host: the outcome of a push: a report per source bill and the target bills built (not
 * saved: the caller saves them). It succeeds when a rule was found and every source bill converted.
 */
public class ConvertOperationResult {
    private final String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public ConvertOperationResult(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return message.isEmpty() && billReports.stream().allMatch(SourceBillReport::isFullSuccess);
    }

    public String getMessage() {
        return message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    /** The target bills, their references loaded by the given reader. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader,
            MainEntityType targetType) {
        refLoader.accept(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }
}
