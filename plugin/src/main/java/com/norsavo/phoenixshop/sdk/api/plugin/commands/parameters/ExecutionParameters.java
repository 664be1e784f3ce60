/*
 * Empty class with no fields, constructors or methods of its own.
 */
package com.norsavo.phoenixshop.sdk.api.plugin.commands.parameters;

public class ExecutionParameters {

}
