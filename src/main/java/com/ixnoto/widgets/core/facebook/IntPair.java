/*
 * Holds two mutable int fields, first and second, with no behaviour of its own.
 */
package com.ixnoto.widgets.core.facebook;

class IntPair
{
  int first;
  int second;
}
