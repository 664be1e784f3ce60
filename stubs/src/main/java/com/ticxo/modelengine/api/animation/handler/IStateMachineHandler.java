// Stand-in for ModelEngine's IStateMachineHandler: a handler that layers animations as states.
package com.ticxo.modelengine.api.animation.handler;

public interface IStateMachineHandler {
}
