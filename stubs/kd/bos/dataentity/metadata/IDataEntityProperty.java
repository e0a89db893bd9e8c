package kd.bos.dataentity.metadata;

/** Stand-in host: a property of an entity type. */
public interface IDataEntityProperty {
    String getName();

    /** The Java type of the property's values (DynamicObject for a reference, DynamicObjectCollection for an entry). */
    Class<?> getPropertyType();
}
