/*
 * Holds a weak reference, which does not keep its target from being garbage-collected.
 */
package app.iap

import java.lang.ref.WeakReference

class WeakRefHolder(val weakRef: WeakReference<*>)
