/*
 * Callback whose whenConnected does nothing unless a subclass overrides it.
 */
package com.eltelor.cardock;

public class ServiceConnectedListener {
	public void whenConnected(){}
}
