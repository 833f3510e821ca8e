/* Stand-in for the host platform: a property of a data entity type. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    Class<?> getPropertyType();
}
