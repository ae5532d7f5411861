/*
 * Names three choices of location source: NETWORK, GPS and BOTH.
 */
package com.draroren.corelibrary.model;

public enum LocationType {

	NETWORK,
	GPS,
	BOTH

}
