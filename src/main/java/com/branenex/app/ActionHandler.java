/*
 * Declares three no-argument callbacks for refresh, cancel and clear actions.
 */
package com.branenex.app;

interface ActionHandler {
	void onRefresh();
	void onCancel();
	void onClear();
}
