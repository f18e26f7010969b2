/*
 * Lists four scene states: unknown, disabled, idle and active.
 */
package io.miviVia.conversation;

public enum SceneState {
	
	unknown,
	disabled,
	idle,
	active,
	
}
