/*
 * Stand-in for the Expo runtime's module definition DSL, which is part of the host app and not
 * served here as a library. Name and Function record a module's JavaScript name and functions;
 * ModuleDefinitionData.call lets a host call a function by name with a list of arguments, as
 * JavaScript passes them (numbers arrive as Double).
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
    private var name = ""
    private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()

    fun Name(name: String) {
        this.name = name
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = { body() }
    }

    fun <P0> Function(name: String, body: (P0) -> Any?) {
        functions[name] = { args -> body(args[0] as P0) }
    }

    fun <P0, P1> Function(name: String, body: (P0, P1) -> Any?) {
        functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
    }

    fun <P0, P1, P2, P3> Function(name: String, body: (P0, P1, P2, P3) -> Any?) {
        functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3) }
    }

    fun build() = ModuleDefinitionData(name, functions)
}

class ModuleDefinitionData(val name: String, private val functions: Map<String, (List<Any?>) -> Any?>) {
    fun call(function: String, args: List<Any?> = emptyList()): Any? {
        val body = functions[function] ?: throw IllegalArgumentException("$name has no function $function")
        return body(args)
    }
}
