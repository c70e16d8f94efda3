/* Stand-in for the host platform: the metadata of one field. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A field's display name.
 */
public interface IDataEntityProperty {
    LocaleString getDisplayName();
}
