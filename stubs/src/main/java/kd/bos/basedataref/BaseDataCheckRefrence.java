/*
 * Stand-in for the host platform: finds the entities whose basedata fields (in the header or an
 * entry) point at a basedata entity and hold a record that references the given id.
 */
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataCheckRefrence {

    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String key : FormMetadata.allKeys()) {
            if (!key.equals(FormMetadata.get(key).getEntityKey())) {
                continue;
            }
            MainEntityType entity = EntityMetadataCache.getDataEntityType(key);
            for (String path : refPaths(entity, "", type.getName())) {
                if (QueryServiceHelper.exists(key, new QFilter[] {new QFilter(path, "=", pk)})) {
                    refs.add(new BaseDataRefenceKey(key, entity.getAlias(), path));
                    break;
                }
            }
        }
        return refs;
    }

    private static List<String> refPaths(DynamicObjectType owner, String prefix, String baseEntityId) {
        List<String> paths = new ArrayList<>();
        for (IDataEntityProperty property : owner.getProperties()) {
            if (property instanceof BasedataProp && baseEntityId.equals(((BasedataProp) property).getBaseEntityId())) {
                paths.add(prefix + property.getName());
            } else if (property instanceof EntryProp) {
                paths.addAll(refPaths(((EntryProp) property).getDynamicCollectionItemPropertyType(), prefix + property.getName() + ".", baseEntityId));
            }
        }
        return paths;
    }
}
