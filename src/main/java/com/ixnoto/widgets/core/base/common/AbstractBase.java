/*
 * Empty abstract base type with no members, state or behaviour.
 */
package com.ixnoto.widgets.core.base.common;

public abstract class AbstractBase {
}
