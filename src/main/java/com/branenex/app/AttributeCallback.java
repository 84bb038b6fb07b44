/*
 * Connects the attribute value dialog to the server for one flat. A delete first asks the user to
 * confirm, then sends a delete request for the attribute's URL. An update posts the attribute
 * through ApartmentService. Each result goes to a callback object that keeps this instance as
 * outer, which gives it the activity and the add-or-edit flag.
 */
package com.branenex.app;

import com.branenex.model.ItemAttribute;

import app.api.ApartmentService;

import retrofit2.Call;

class AttributeCallback implements AttributeValueDialog.AttributeValueListener {
    final ViewFlatActivity activity;
    /**
     * Fixed when the dialog opens; the update callback reads it only to choose between the updated
     * and added toasts.
     */
    final boolean isEdit;

    AttributeCallback(ViewFlatActivity activity, boolean isEdit) {
        this.activity = activity;
        this.isEdit = isEdit;
    }

    private void removeAttribute(ItemAttribute attribute) {
        String url = "rest/apartments/" + activity.apartmentId + "/attributes/" + attribute.id;
        new AttributeDeleteCallback(this, url, activity.initState(),
                activity);
    }

    @Override
    public void onAttributeDelete(ItemAttribute attribute) {
        DialogUtils.showMessageDialog(activity, "Remove Attribute",
                "Do you want to remove '" + attribute.friendlyName + "' from flat " + activity.flat.shortName + "?", true,
                () -> removeAttribute(attribute));
    }

    @Override
    public void onAttributeUpdate(ItemAttribute attribute) {
        // Adding and editing both use addFlatAttribute, so the server call is the same for a new
        // attribute and a changed one.
        Call<ItemAttribute> updateAttribute =
                activity.initState().retrofit.create(ApartmentService.class).addFlatAttribute(activity.apartmentId, attribute);
        new AttributeUpdateCallback(this, updateAttribute,
                activity.initState(), activity);
    }
}
