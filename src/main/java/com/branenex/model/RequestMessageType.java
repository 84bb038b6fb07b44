/*
 * Kinds of request message: license, bank account, email or mobile verification, and visitor
 * login.
 */
package com.branenex.model;

public enum RequestMessageType {
	License, BankAccount, VerifyEmail, VerifyMobile, VisitorLogin
}
