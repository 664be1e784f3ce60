/*
 * Adds lambda-defined action types to an ActionsFactory one call at a time and returns that same
 * factory from build(). Each registered type wraps the parsed arguments in ActionArguments and
 * passes them, with the ActionExecutor, to the lambda.
 */
package com.norsavo.phoenixshop.lib.common.utils.actions;

import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionArgumentException;
import com.norsavo.phoenixshop.sdk.api.exceptions.ActionExecutionException;

public class ActionsFactoryBuilder {

    private final ActionsFactory factory;

    public ActionsFactoryBuilder(ActionsFactory factory) {
        this.factory = factory;
    }

    /**
     * Actions made this way report an empty syntax string, so an argument error shows nothing
     * after "Expected syntax:".
     */
    public ActionsFactoryBuilder action(String name, ActionBuilderInterface executor) {
        factory.registerAction(name, (arguments) -> new Action(name, arguments) {
            @Override
            public void execute(ActionExecutor ex) throws ActionExecutionException {
                executor.execute(ex, new ActionArguments(arguments));
            }

            @Override
            public String getArgumentsSyntax() {
                return "";
            }
        });
        return this;
    }

    /**
     * No copy is made, so later action(...) calls still change the returned factory.
     */
    public ActionsFactory build() {
        return factory;
    }

    public interface ActionBuilderInterface {
        void execute(ActionExecutor executor, ActionArguments arguments) throws ActionExecutionException;
    }

    public static class ActionArguments {
        private final String[] arguments;

        public ActionArguments(String[] arguments) {
            this.arguments = arguments;
        }

        /**
         * Same bounds rule as Action.getArgument: a missing index throws
         * ActionExecutionArgumentException.
         */
        public String get(int index) throws ActionExecutionArgumentException {
            if (index < 0 || index >= arguments.length)
                throw new ActionExecutionArgumentException();
            return arguments[index];
        }

        public String get(int index, String defaultValue) {
            return index < 0 || index >= arguments.length ? defaultValue : arguments[index];
        }
    }
}
