/*
 * Builds an index definition by appending members by field name and setting the fulltext and
 * unique flags.
 */
package com.bralevo.spi;

public interface IndexConfig
{
   IndexMemberConfig _appendMember(String fieldName);

   void _setFulltext(boolean value);

   void _setUnique(boolean value);
}
