/*
 * Int codes for what a document refers to, 0 meaning None.
 */
package com.branenex.model;

public class SocietyDocumentReferenceType {
	public static final int None = 0;
	
	public static final int Journal = 1;
	
	public static final int PurchaseOrder = 2;
	public static final int SaleOrder = 3;
}
