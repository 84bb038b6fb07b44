/*
 * Contract for a document screen: report errors, show a document, rename one, supply its API.
 */
package com.branenex.app;

import com.branenex.model.SocietyDocument;

import app.api.BillDataProvider;

interface SocietyDocumentView {
	void showError(String error);

	void showDocument(SocietyDocument document);

	void updateDocumentName(long id, String name);

	BillDataProvider getDocumentApi();
}
