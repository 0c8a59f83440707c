// Stand-in for the persistent search widget's PersistentSearchView
// (org.cryse.widget.persistentsearch): a search bar holding a text field, an optional voice
// button and a list of suggestions, reporting to a SearchListener.
package org.cryse.widget.persistentsearch;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PersistentSearchView extends LinearLayout {

    public interface SearchListener {
        boolean onSuggestion(SearchItem searchItem);

        void onSearchEditOpened();

        boolean onSearchEditBackPressed();

        void onSearchEditClosed();

        void onSearchCleared();

        void onSearchTermChanged(String term);

        void onSearch(String query);
    }

    private static final int SUGGESTION_LIMIT = 10;

    private final EditText editText;
    private final ImageButton voiceButton;
    private final LinearLayout suggestionList;
    private SearchListener searchListener;
    private SearchSuggestionsBuilder suggestionBuilder;
    private VoiceRecognitionDelegate voiceRecognitionDelegate;
    private boolean editing = false;
    // Set while the view itself fills the field, so the text watcher stays quiet.
    private boolean settingText = false;

    public PersistentSearchView(Context context) {
        this(context, null);
    }

    public PersistentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);

        LinearLayout searchRow = new LinearLayout(context);
        searchRow.setOrientation(HORIZONTAL);
        addView(searchRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setTextColor(Color.BLACK);
        searchRow.addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        voiceButton = new ImageButton(context);
        voiceButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        voiceButton.setVisibility(GONE);
        searchRow.addView(voiceButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        suggestionList = new LinearLayout(context);
        suggestionList.setOrientation(VERTICAL);
        addView(suggestionList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (settingText) {
                    return;
                }
                String text = s.toString();
                if (searchListener != null) {
                    searchListener.onSearchTermChanged(text);
                }
                if (text.isEmpty()) {
                    if (searchListener != null) {
                        searchListener.onSearchCleared();
                    }
                    showEmptySuggestions();
                } else {
                    showSuggestions(suggestionBuilder == null ? null
                            : suggestionBuilder.buildSearchSuggestion(SUGGESTION_LIMIT, text));
                }
            }
        });

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Enter comes as a down and an up event: search on the down, swallow both.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search(editText.getText().toString());
                    }
                    return true;
                }
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(editText.getText().toString());
                    return true;
                }
                return false;
            }
        });

        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && searchListener != null) {
                    return searchListener.onSearchEditBackPressed();
                }
                return false;
            }
        });

        voiceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (voiceRecognitionDelegate != null) {
                    voiceRecognitionDelegate.openSpeechRecognizer();
                }
            }
        });

        setVisibility(GONE);
    }

    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setSuggestionBuilder(SearchSuggestionsBuilder suggestionBuilder) {
        this.suggestionBuilder = suggestionBuilder;
    }

    public void setVoiceRecognitionDelegate(VoiceRecognitionDelegate voiceRecognitionDelegate) {
        this.voiceRecognitionDelegate = voiceRecognitionDelegate;
        voiceButton.setVisibility(voiceRecognitionDelegate != null ? VISIBLE : GONE);
    }

    public boolean isEditing() {
        return editing;
    }

    public void openSearch() {
        setVisibility(VISIBLE);
        editing = true;
        setFieldText("");
        showEmptySuggestions();
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        if (searchListener != null) {
            searchListener.onSearchEditOpened();
        }
    }

    public void closeSearch() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        editText.clearFocus();
        setVisibility(GONE);
        editing = false;
        if (searchListener != null) {
            searchListener.onSearchEditClosed();
        }
    }

    // Takes the speech recognizer's matches: the first one is put in the field and searched.
    public void populateEditText(List<String> matches) {
        if (matches == null || matches.isEmpty()) {
            return;
        }
        String text = matches.get(0);
        setFieldText(text);
        search(text);
    }

    private void search(String query) {
        if (searchListener != null) {
            searchListener.onSearch(query);
        }
        closeSearch();
    }

    private void setFieldText(String text) {
        settingText = true;
        editText.setText(text);
        editText.setSelection(text.length());
        settingText = false;
    }

    private void showEmptySuggestions() {
        showSuggestions(suggestionBuilder == null ? null
                : suggestionBuilder.buildEmptySearchSuggestion(SUGGESTION_LIMIT));
    }

    private void showSuggestions(Collection<SearchItem> items) {
        suggestionList.removeAllViews();
        if (items == null) {
            return;
        }
        // A copy, since a builder may hand out a list it later clears and refills.
        for (final SearchItem item : new ArrayList<SearchItem>(items)) {
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextColor(Color.BLACK);
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchListener != null && searchListener.onSuggestion(item)) {
                        setFieldText(item.getValue());
                        search(item.getValue());
                    }
                }
            });
            suggestionList.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
