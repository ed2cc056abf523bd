/*
 * Builds a flipper-based screen with a form page plus provider and credit-type pages that are
 * attached to the flipper only while in use, sliding forward to one of them and back to the
 * earlier page. The provider page holds a search box. Its suggestion adapter filters the persisted
 * provider list in Environment against the typed text and puts the raw query first. A suggestion
 * click hands the chosen text to the controller, which is the Context the view was built with,
 * either to add a new provider (first row) or to select an existing one. Getters expose the HTML
 * views so the controller can fill them.
 */
package com.ralnotor.troposphere.mycmebank;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralnotor.troposphere.core.LayoutAnimator;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.SearchView;

import java.util.ArrayList;

import org.jsonmap.JSONArray;

public class MyCmeBankView extends LinearLayout {
    private ViewFlipper flipper;
    private HtmlView formHtml;
    private View provider;
    private HtmlView providerNavbar;
    private HtmlView providerHtml;
    private SearchView providerSearch;
    private View creditType;
    private HtmlView creditTypeHtml;

    public MyCmeBankView(Context context) {
        super(context);
        // The view must be created with a MyCmeBankController as its Context; any other Context
        // makes this cast throw ClassCastException.
        final MyCmeBankController controller = (MyCmeBankController)context;
        LayoutInflater.from(context).inflate(R.layout.mycme_bank, this, true);
        flipper = findViewById(R.id.flipper);
        View baseView = findViewById(R.id.form_view);
        formHtml = baseView.findViewById(R.id.form_html);

        provider = findViewById(R.id.provider_view);
        providerNavbar = provider.findViewById(R.id.provider_navbar);
        providerHtml = provider.findViewById(R.id.provider_html);
        providerSearch = provider.findViewById(R.id.provider_search);
        providerSearch.setIconifiedByDefault(false);
        final ProviderModel model = new ProviderModel(context);
        // The adapter supplies the suggestion rows and, through its Filter, recomputes them as the
        // query changes.
        providerSearch.setSuggestionsModel(model);
        providerSearch.setOnQueryTextChangeListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                // Update the close button for each letter delete/insert
                providerSearch.updateCloseButton();
            }
        });

        providerSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 always holds the typed query itself (see performFiltering), so
                // clicking it creates a provider with that text, while any later row selects an
                // existing stored name, HTML markup included.
                String value = model.getItem(position).toString();
                if(position == 0) { // Add
                    controller.addProvider(value);
                } else { // no add
                    controller.setProvider(value);
                }
            }
        });

        creditType = findViewById(R.id.credit_type_view);
        creditTypeHtml = creditType.findViewById(R.id.credit_type_html);
        // Both side pages start detached, so the flipper initially holds only the remaining layout
        // children; showProviderView and showCreditTypeView attach them on demand.
        flipper.removeView(creditType);
        flipper.removeView(provider);
    }

    public void showProviderView() {
        // Only one side page is attached at a time: the provider page is appended if absent and
        // the credit-type page is removed, so showNext from the first page moves to it. The
        // getParent check avoids adding a view that already has a parent, which would throw
        // IllegalStateException.
        if(provider.getParent() == null) flipper.addView(provider);
        flipper.removeView(creditType);

        // The new page slides in from the right while the current one leaves to the left; goBack
        // uses the mirrored animations.
        flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(1.f, 0.f, 0.f, 0.f));
        flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0.f, -1.f, 0.f, 0.f));

        flipper.showNext();
    }

    public void showCreditTypeView() {
        flipper.removeView(provider);
        if(creditType.getParent() == null) flipper.addView(creditType);

        flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(1.f, 0.f, 0.f, 0.f));
        flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0.f, -1.f, 0.f, 0.f));

        flipper.showNext();
    }

    public void goBack() {
        if (canGoBack()) {
            flipper.setInAnimation(LayoutAnimator.getTranslateAnimation(-1.f, 0.f, 0.f, 0.f));
            flipper.setOutAnimation(LayoutAnimator.getTranslateAnimation(0.f, 1.f, 0.f, 0.f));
            flipper.showPrevious();
        }
    }

    public boolean canGoBack() {
        // True whenever a page after the first child is shown, which is the state after one of the
        // show methods.
        return flipper.getDisplayedChild() > 0;
    }

    public HtmlView getCreditTypeHtml() {
        return creditTypeHtml;
    }

    public HtmlView getFormHtml() {
        return formHtml;
    }

    public HtmlView getProviderHtml() {
        return providerHtml;
    }
    public HtmlView getProviderNavbar() {
        return providerNavbar;
    }

    private static class ViewHolder {
        TextView title;

        ViewHolder(View container) {
            title = container.findViewById(R.id.title);
        }
    }
    /**
     * Suggestion adapter for the provider search; items stays null until the first filter pass,
     * and getCount treats that as an empty list.
     */
    private class ProviderModel extends BaseAdapter implements Filterable {
        private ArrayList<String> items;
        private Context context;

        ProviderModel(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View itemView, ViewGroup viewGroup) {
            TextView title;
            // View-holder reuse: styling is applied once when a row is inflated, and recycled rows
            // only get new text.
            if(itemView == null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.mycme_bank_suggestion_item, viewGroup, false);
                ViewHolder viewCache = new ViewHolder(itemView);
                itemView.setTag(viewCache);

                title = viewCache.title;

                int padding = Utils.dp2px(5);
                title.setCompoundDrawablePadding(Utils.dp2px(5));
                title.setPadding(padding, padding, padding, padding);
                title.setGravity(Gravity.CENTER_VERTICAL);
                title.setSingleLine(false);
                title.setTextColor(Color.BLACK);
                title.setMinHeight(Utils.dp2px(44));
                itemView.setBackgroundColor(Color.WHITE);

            } else {
                ViewHolder viewCache = (ViewHolder) itemView.getTag();
                title = viewCache.title;
            }

            String text = items.get(i);
            // Row 0 is the query typed by the user, labelled as the entry to create; typing Acme
            // shows Create: "Acme".
            if(i == 0) {
                text = String.format("Create: \"%s\"", text);
            }
            // Stored provider names may contain HTML markup, so every row is rendered through
            // Html.fromHtml.
            title.setText(android.text.Html.fromHtml(text));

            return itemView;
        }

        private void refresh(ArrayList<String> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Filter runs this on a worker thread and delivers the result to publishResults on
                // the UI thread. The provider list is read fresh on each pass, and a missing list
                // counts as empty.
                JSONArray providers = (JSONArray) Environment.env.search("persist.mycme_bank_providers");
                ArrayList<String> results = new ArrayList<String>();
                FilterResults filterResults = new FilterResults();

                // An empty query yields no rows at all. Otherwise the query comes first, then each
                // stored provider whose markup-stripped name contains it case-insensitively, in
                // stored order. Query med with <b>MedCenter</b> stored gives [med,
                // <b>MedCenter</b>]. A query equal to a stored name appears twice, once as the
                // create row.
                if(!TextUtils.isEmpty(constraint)) {
                    results.add(constraint.toString());
                    int providersCount = providers == null ? 0 : providers.size();
                    String searchText = constraint.toString().toLowerCase();
                    String providerName;
                    for(int i = 0 ; i < providersCount ; i++) {
                        providerName = Html.fromHtml(providers.getString(i)).toString().toLowerCase();
                        if(providerName.contains(searchText)) results.add(providers.getString(i));
                    }
                }
                filterResults.values = results;
                filterResults.count = results.size();
                return filterResults;
            }
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the whole list and redraws the dropdown.
                ProviderModel.this.refresh((ArrayList<String>)results.values);
            }
        };

        @Override
        public Filter getFilter() {
            return filter;
        }
    }
}
