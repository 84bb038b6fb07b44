/*
 * Supplies a BillDataProvider and an ErrorHandler through one interface.
 */
package com.branenex.app;

import app.api.BillDataProvider;

interface ServiceProvider {
  BillDataProvider getClient();
  ErrorHandler getRepository();
}
