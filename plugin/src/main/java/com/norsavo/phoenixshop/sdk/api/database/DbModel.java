package com.norsavo.phoenixshop.sdk.api.database;

/**
 * Represents a model that is stored in a database.
 */
public interface DbModel
{
	/**
	 * Sets the id of the model
	 */
	void setId(int id);

	/**
	 * @return The id of the model
	 */
	int getId();

	/**
	 * Object to synchronize on when the model is changed.
	 */
	Object getLock();
}
