/*
 * Unit tests of model rules: how Permissions combines named grants with ALL, how DataChangeInfo
 * compares change tags, and how PaymentStatusCode maps statuses.
 */
package com.branenex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModelRulesTest {

    @Test
    public void allowedAllOverridesEveryNamedPermissionAndMissingNamesDeny() {
        Permissions permissions = new Permissions();
        // An empty set denies, because a missing name counts as false.
        assertFalse(permissions.canRead());

        permissions.addPermission(Permissions.CAN_READ, true);
        permissions.addPermission(Permissions.CAN_EDIT, false);
        // ALL set to false does not take back CAN_READ's true.
        permissions.addPermission(Permissions.ALL, false);
        assertTrue(permissions.canRead());
        assertFalse(permissions.hasPermission(Permissions.CAN_EDIT));
        assertFalse(permissions.hasPermission(Permissions.CAN_DELETE));

        // ALL set to true grants every name, even CAN_EDIT, which was set to false.
        permissions.addPermission(Permissions.ALL, true);
        assertTrue(permissions.hasPermission(Permissions.CAN_EDIT));
        assertTrue(permissions.checkAllAllowed());
    }

    @Test
    public void changeTagsReportOnlyKnownCodesThatMoved() {
        DataChangeInfo info = new DataChangeInfo();
        info.setChangeTag("bills", 3);
        // The copy keeps tag 3 after the original moves to 4, so the constructor does not share
        // the tag map.
        DataChangeInfo copy = new DataChangeInfo(info);
        info.setChangeTag("bills", 4);

        assertTrue(info.isChanged("bills", 3));
        assertFalse(info.isChanged("bills", 4));
        // An unknown code is never reported as changed, even though its tag reads 0 and 9 differs
        // from that.
        assertFalse(info.isChanged("notices", 9));
        assertEquals(0, info.getChangeTag("notices"));
        assertEquals(3, copy.getChangeTag("bills"));
    }

    @Test
    public void paymentStatusCodesWithNullAsPending() {
        assertEquals(PaymentStatusCode.Pending, PaymentStatusCode.toCode(null));
        // Each status must map to its ordinal, so PaymentStatus and the codes have to stay in the
        // same order.
        for (PaymentStatus status : PaymentStatus.values())
            assertEquals(status.ordinal(), PaymentStatusCode.toCode(status));
    }
}
