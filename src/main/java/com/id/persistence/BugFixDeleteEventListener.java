package com.id.persistence;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.event.EventSource;
import org.hibernate.event.def.DefaultDeleteEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Workarround für Bug in Hibernate: Im DefaultDelete Event Handler wird ein Hashset per refernz weitergereicht,
 * welches null sein kann ==> NPE.
 * 
 */
public class BugFixDeleteEventListener extends DefaultDeleteEventListener {

    @Override
    protected void deleteTransientEntity(EventSource session, Object entity, boolean cascadeDeleteEnabled,
            EntityPersister persister, Set transientEntities) {
        // A null set is replaced by a new empty set, so the superclass never receives null.
        // Entries added to that set are not visible outside this call.
        super.deleteTransientEntity(session, entity, cascadeDeleteEnabled, persister, transientEntities == null ? new HashSet()
                : transientEntities);
    }

}
