package com.branenex.model;

/**
 * Who started the member request.
 */
public enum ManageSocietyMemberRequestReason {
  Apartment,
  Self,
  // approved manually by manager.
  Manual,
}
