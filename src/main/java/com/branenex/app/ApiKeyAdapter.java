/*
 * Lists society API keys and shows only each key's purpose in a recycled row. Each row keeps its
 * text view in a holder stored in the row's tag.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.SocietyApiKey;

/**
 * Adapts list of API Keys.
 */
class ApiKeyAdapter extends BaseItemAdapter<SocietyApiKey> {

    ApiKeyAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SocietyApiKey societyApiKey = getItem(position);
        ApiKeyViewHolder apiKeyViewHolder;

        // A new row is inflated and tagged only when there is no row to recycle; a recycled row
        // gets its holder back from the tag, so findViewById runs once per row.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.api_key_item, parent, false);
            apiKeyViewHolder = new ApiKeyViewHolder(convertView);
            convertView.setTag(apiKeyViewHolder);
        } else {
            apiKeyViewHolder = (ApiKeyViewHolder) convertView.getTag();
        }

        // prepare view
        apiKeyViewHolder.purposeText.setText(societyApiKey.purpose);

        return convertView;
    }

    /**
     * View holder caches views to avoid repeated view lookup.
     */
    private static class ApiKeyViewHolder {
        final TextView purposeText;

        ApiKeyViewHolder(View apiKeyView) {
            // The purpose is shown in the standard text1 view of the api_key_item layout.
            purposeText = apiKeyView.findViewById(android.R.id.text1);
        }
    }
}
