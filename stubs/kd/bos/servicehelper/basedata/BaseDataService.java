package kd.bos.servicehelper.basedata;

/** Stand-in host: base-data service; its filters are not cached (see BaseDataServiceHelper), so clearing has nothing to remove. */
public class BaseDataService {
    public void clearBaseDataFilterCache(String entityName, Long orgId) {
    }
}
