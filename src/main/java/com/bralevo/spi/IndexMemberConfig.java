/*
 * Configures one index member: its significance, descending order and lexical ordering.
 */
package com.bralevo.spi;

public interface IndexMemberConfig
{
   void _setSignificance(int value);

   void _setDescending(boolean value);

   void _setLexicalOrder(boolean value);
}
