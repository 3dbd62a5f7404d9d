/*
 * Stand-in for the Expo runtime's Module base class, which is part of the host app and not served
 * here as a library. The host gives the module its AppContext, then reads its definition.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData
}
