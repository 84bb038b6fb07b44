/*
 * The four scopes, Owner, Manager, Tenant and Society, an ApartmentDocument can carry.
 */
package com.branenex.model;

public enum ApartmentDocumentScope {
    Owner,
    Manager,
    Tenant,
    Society
}
