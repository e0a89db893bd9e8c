package kd.mpscmm.msplan.mservice.service.batchtask;

import java.util.Map;

/** Stand-in: the work of one event of a batch task; a class registered with BatchTask.registBizClass. */
public interface BatchTaskEvent {
    /** Runs one event with the parameters given to addEvent; an exception fails the task. */
    void execute(Map<String, Object> eventParams) throws Exception;
}
