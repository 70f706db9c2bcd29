/*
 * Declares a class whose constructor takes a targeting map without keeping it as a property.
 */
package com.telrania.freevpn

class AdRequestBuilderFactory(targetingInfo: Map<String, Any>)
