package com.norsavo.phoenixshop.sdk.api.plugin.commands.parameters;

public interface Parameter {

    /**
     * Returns the class of the parameter
     * @return The class of the parameter
     */
    Class<?> getType();

    /**
     * Returns the name of the parameter
     * @return The name of the parameter
     */
    String getName();

    /**
     * Returns the default value of the parameter
     * @return The default value of the parameter
     */
    Object getDefaultValue();

    /**
     * Returns if the parameter is optional or not
     * @return true if the parameter is optional, false if it is required
     */
    boolean isOptional();

}
