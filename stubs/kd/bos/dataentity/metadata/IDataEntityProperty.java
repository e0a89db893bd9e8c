package kd.bos.dataentity.metadata;

/** Stand-in host: a property of an entity type. */
public interface IDataEntityProperty {
    String getName();
}
