/*
 * Shows each service connection as a row holding only its name, reusing recycled row views.
 */
package com.branenex.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branenex.model.ServiceConnection;

class ServiceConnectionAdapter extends BaseItemAdapter<ServiceConnection> {
    ServiceConnectionAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ServiceConnection item = getItem(position);
        final ServiceConnectionViewHolder holder;
        // A new row is inflated only when nothing is recycled. The holder saved in the tag spares
        // later view lookups.
        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.api_key_item, parent, false);
            holder = new ServiceConnectionViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ServiceConnectionViewHolder) view.getTag();
        }

        holder.nameView.setText(item.name);
        return view;
    }

    private static class ServiceConnectionViewHolder {
        final TextView nameView;

        ServiceConnectionViewHolder(View view) {
            // Uses the platform text1 id, so the api_key_item layout needs a TextView with that
            // id.
            nameView = view.findViewById(android.R.id.text1);
        }
    }
}
