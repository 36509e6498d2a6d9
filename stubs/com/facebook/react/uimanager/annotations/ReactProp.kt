/* Stand-in for React Native's annotation that names a view manager's prop setter. */
package com.facebook.react.uimanager.annotations

/**
 * Only the name is kept; React Native's ReactProp also declares default values and a customType.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
