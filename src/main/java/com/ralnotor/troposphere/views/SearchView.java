package com.ralnotor.troposphere.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A search field with a button and a list of suggestions below. The suggestions model filters on
 * each change of the query. The button clears the query; iconified by default, the field is
 * folded behind the button (a search icon) until that is tapped.
 */
public class SearchView extends LinearLayout {
    private final EditText query;
    private final ImageView button;
    private final ListView suggestions;
    private boolean iconifiedByDefault = true;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(context);
        query = new EditText(context);
        query.setSingleLine(true);
        button = new ImageView(context);
        button.setOnClickListener(v -> {
            if (query.getVisibility() != VISIBLE) {
                query.setVisibility(VISIBLE);
                query.requestFocus();
            } else {
                query.setText("");
                query.setVisibility(iconifiedByDefault ? GONE : VISIBLE);
            }
            updateCloseButton();
        });
        row.addView(query, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        suggestions = new ListView(context);
        addView(suggestions, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setIconifiedByDefault(true);
    }

    public void setIconifiedByDefault(boolean iconified) {
        iconifiedByDefault = iconified;
        query.setVisibility(iconified && TextUtils.isEmpty(query.getText()) ? GONE : VISIBLE);
        updateCloseButton();
    }

    /** The model the suggestions come from: filtered by the query on each change. */
    public <T extends ListAdapter & Filterable> void setSuggestionsModel(T model) {
        suggestions.setAdapter(model);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                model.getFilter().filter(s);
            }
        });
    }

    public void setOnQueryTextChangeListener(TextWatcher listener) {
        query.addTextChangedListener(listener);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestions.setOnItemClickListener(listener);
    }

    /** The button: a search icon while the field is folded, a close icon while there is a query, else hidden. */
    public void updateCloseButton() {
        boolean folded = query.getVisibility() != VISIBLE;
        button.setImageResource(folded ? android.R.drawable.ic_menu_search : android.R.drawable.ic_menu_close_clear_cancel);
        button.setVisibility(folded || !TextUtils.isEmpty(query.getText()) ? VISIBLE : GONE);
    }
}
