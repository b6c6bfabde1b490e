/*
 * Hibernate Derby dialect whose native id generation uses IncrementGenerator, which takes the
 * highest existing id plus one.
 */
package com.id.persistence.dialects;

import org.hibernate.dialect.DerbyDialect;
import org.hibernate.id.IncrementGenerator;

public class IdDerbyDialect extends DerbyDialect {
    
    @Override
    public Class getNativeIdentifierGeneratorClass() {
        
        return IncrementGenerator.class;
    }

}
