/*
 * Shows a swipeable six-page introduction and then hands off to the login screen. A ViewPager2 is
 * fed by the nested adapter, which takes each page's image, title and description from three
 * parallel static arrays indexed by page position. A TabLayout is linked to the pager only to draw
 * position dots. A page-change callback relabels the single text button on the last page. Pressing
 * that button on any page clears the introPending preference, closes this activity and opens
 * LoginActivity.
 */
package com.branenex.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

/**
 * An intro for first time login
 */
public class IntroWizardActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Kept as a field so the page-change callback can compare the selected position with the page
     * count.
     */
    private PagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro_wizard);


        // Create the adapter that supplies the intro pages.
        adapter = new PagerAdapter(this);

        // Set up the ViewPager with the sections adapter.
        final ViewPager2 pager = findViewById(R.id.container);
        pager.setAdapter(adapter);

        final TabLayout layout = findViewById(R.id.tabDots);
        // The mediator builds one tab per adapter item and keeps the selected tab in step with the
        // pager; it must be attached after setAdapter, because it reads the item count from the
        // pager's adapter.
        final TabLayoutMediator mediator = new TabLayoutMediator(layout, pager,
                IntroWizardActivity::onConfigureTab);
        mediator.attach();

        final TextView nextButton = findViewById(R.id.txtNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences
                        (IntroWizardActivity.this);
                SharedPreferences.Editor ed = prefs.edit();
                // Set to false whether the user skips early or finishes on the last page, since
                // the same button handles both.
                ed.putBoolean("introPending", false);
                ed.apply();
                final Intent intent = new Intent(IntroWizardActivity.this,
                        LoginActivity.class);
                // If a LoginActivity is already in the task, the activities above it are cleared
                // instead of a new copy being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // finish is called first so this screen leaves the back stack; the following start
                // request still goes through because the activity is only marked as finishing.
                IntroWizardActivity.this.finish();
                IntroWizardActivity.this.startActivity(intent);
            }
        });
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // With six pages the last index is 5; reaching it shows the login label, and
                // swiping back to any earlier page restores the skip label.
                if (position == adapter.getItemCount() - 1)
                    nextButton.setText(R.string.login);
                else
                    nextButton.setText(R.string.skip);
            }
        });
    }

    /**
     * Matches the TabConfigurationStrategy signature so it can be passed to the mediator as a
     * method reference.
     */
    private static void onConfigureTab(final TabLayout.Tab tab,
                                       final int position) {
        // The tabs only act as page indicator dots; nothing to configure.
    }

    private static class PageViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView description;
        final View root;

        /**
         * Looks up the views by the framework ids icon, text1 and text2, so the page layout must
         * use those ids or the fields are null.
         */
        public PageViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            this.icon = itemView.findViewById(android.R.id.icon);
            title = itemView.findViewById(android.R.id.text1);
            description = itemView.findViewById(android.R.id.text2);
        }
    }

    private static class PagerAdapter extends RecyclerView.Adapter<PageViewHolder> {
        private final Context context;
        /**
         * Parallel arrays: index i holds the image, title and description of page i, so all three
         * must keep the same length and order.
         */
        private static final int iconIds[] = new int[6];
        private static final int titleIds[] = new int[6];
        private static final int descIds[] = new int[6];

        static {
            iconIds[0] = R.drawable.wizard_branenex;
            titleIds[0] = R.string.intro_title_1;
            descIds[0] = R.string.intro_desc_1;
            iconIds[1] = R.drawable.wizard_society_chat;
            titleIds[1] = R.string.intro_title_2;
            descIds[1] = R.string.intro_desc_2;
            iconIds[2] = R.drawable.wizard_society_accounting;
            titleIds[2] = R.string.intro_title_3;
            descIds[2] = R.string.intro_desc_3;
            iconIds[3] = R.drawable.wizard_society_payment;
            titleIds[3] = R.string.intro_title_4;
            descIds[3] = R.string.intro_desc_4;
            iconIds[4] = R.drawable.wizard_poll_notices;
            titleIds[4] = R.string.intro_title_5;
            descIds[4] = R.string.intro_desc_5;
            iconIds[5] = R.drawable.wizard_society_helpdesk;
            titleIds[5] = R.string.intro_title_6;
            descIds[5] = R.string.intro_desc_6;
        }

        PagerAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                     int viewType) {
            // Inflated with attachToRoot false because the RecyclerView attaches the item view
            // itself.
            final View v = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_intro_wizard, parent, false);
            return new PageViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PageViewHolder holder,
                                     int position) {
            final Drawable drawable = ContextCompat.getDrawable
                    (context, iconIds[position]);
            // Takes the colour of the image's top-left pixel and uses it as the background of both
            // the icon and the whole page; this requires every id in iconIds to resolve to a
            // BitmapDrawable for the cast to succeed.
            final int color = ((BitmapDrawable)drawable).getBitmap().getPixel
                    (0, 0);
            holder.icon.setBackgroundColor(color);
            holder.root.setBackgroundColor(color);
            holder.title.setText(titleIds[position]);
            holder.description.setText(descIds[position]);
            holder.icon.setImageDrawable(drawable);
        }

        @Override
        public int getItemCount() {
            // The page count comes from the icon array alone, so adding a page means extending all
            // three arrays.
            return iconIds.length;
        }
    }
}
