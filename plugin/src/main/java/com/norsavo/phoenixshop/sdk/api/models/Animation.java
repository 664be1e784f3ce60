package com.norsavo.phoenixshop.sdk.api.models;

/**
 * Represents an animation that can be played on a model.
 */
public interface Animation {
    /**
     * Gets the name of the animation.
     * @return The name of the animation.
     */
    String getName();

    /**
     * Sets the loop mode for the animation.
     * @param mode The loop mode to set.
     */
    void setLoopMode(LoopMode mode);

    /**
     * Sets whether the animation should override other running animations.
     * @param override True to override other animations, false otherwise.
     */
    void setOverride(boolean override);

    /**
     * Checks if the animation has finished playing.
     * @return True if the animation has finished, false otherwise.
     */
    boolean isFinished();

    /**
     * Gets the current time position of the animation.
     * @return The current time position.
     */
    double getTime();

    /**
     * Gets the total length of the animation.
     * @return The length of the animation.
     */
    double getLength();

    /**
     * Checks if the animation is a simple property animation.
     * @return True if it's a simple property animation, false otherwise.
     */
    boolean isSimpleProperty();
}
