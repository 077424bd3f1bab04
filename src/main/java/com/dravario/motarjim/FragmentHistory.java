/*
 * Shows the saved translation history in a list and toggles an empty-state text when there are no
 * entries. Entries are loaded from DataHelper into one ArrayList that both the fragment field and
 * the inner adapter hold. A long-press menu deletes a row from that list and from the database.
 * Each row has listen buttons that hand the row's text and language code to SpeakBing, with a
 * progress bar shown until its listener reports completion or failure. refresh() reloads
 * everything from the database.
 */
package com.dravario.motarjim;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravario.motarjim.database.DataHelper;
import com.dravario.motarjim.entity.Language;
import com.dravario.motarjim.entity.Translation;
import com.dravario.motarjim.network.OnSpeakListener;
import com.dravario.motarjim.network.SpeakBing;

import java.util.ArrayList;

public class FragmentHistory extends Fragment implements View.OnClickListener {

    /**
     * history is the same ArrayList the adapter holds, so removals made through the adapter show
     * up in history.size() when showListView() runs.
     */
    public ArrayList<Translation> history;
    public ListView historyList;
    public TextView txtEmpty;
    public HistoryListAdapter adapter;
    /**
     * Kept as a field because adapter.remove() and refresh() both use it after view creation.
     */
    DataHelper database;
    ArrayList<Language> languageList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container,
                false);

        database = new DataHelper(getActivity());

        history = database.getHistory();

        for (Translation t : history) {
            Log.d("FROM", t.getLanguageInput());
            Log.d("TO", t.getLanguageOutput());
            Log.d("INPUT", t.getTextInput());
            Log.d("OUTPUT", t.getTextOutput());
            Log.d("-----", "-----");
        }

        // Must be loaded before the adapter draws rows, since getView() asks
        // isLanguagePronounceable(), which scans this list.
        languageList = Language.getCollection(getActivity());

        historyList = rootView.findViewById(R.id.historyList);

        // Lets a long press on a row open the menu built in onCreateContextMenu.
        registerForContextMenu(historyList);
        historyList.setDivider(null);

        adapter = new HistoryListAdapter(history);
        historyList.setAdapter(adapter);

        txtEmpty = rootView.findViewById(R.id.txtEmpty);

        // Runs after txtEmpty is found, because it sets the visibility of both the list and the
        // empty text.
        showListView();

        return rootView;

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the history list gets the delete menu; other views registered through the same
        // fragment get the default behaviour.
        if (v.getId() == R.id.historyList) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.history_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is the adapter position of the long-pressed row, which matches an index
        // into the adapter's list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case R.id.deleteTranslation:
                removeItem(info.position);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * index must be a valid position in the adapter's list; after removal the empty text is shown
     * if that was the last entry.
     */
    public void removeItem(int index) {
        adapter.remove(index);
        showListView();
    }

    @Override
    public void onClick(View v) {
    }


    public void showListView() {
        if (history.size() > 0) {
            historyList.setVisibility(View.VISIBLE);
            txtEmpty.setVisibility(View.GONE);
        } else {
            historyList.setVisibility(View.GONE);
            txtEmpty.setVisibility(View.VISIBLE);
        }
    }


    public class HistoryListAdapter extends BaseAdapter implements View.OnClickListener {

        private ArrayList<Translation> list;

        public HistoryListAdapter(ArrayList<Translation> list) {
            super();
            setList(list);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public void remove(int index) {
            // The database id is read before the entry is removed, because the list no longer
            // holds it afterwards.
            int id = this.list.get(index).getId();
            // The list is updated and the view notified before the database row is deleted.
            this.list.remove(index);
            notifyDataSetChanged();
            database.removeTranslation(id);
        }

        @Override
        public Translation getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the list position, not the translation's database id.
            return position;
        }

        public void setList(ArrayList<Translation> list) {
            // refresh() passes a freshly loaded list, so this clear only empties the list being
            // replaced.
            if (this.list != null)
                this.list.clear();
            this.list = list;

            Log.d("REFRESH", list.size() + "");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Translation tr = getItem(position);

            // Each call inflates a new row and builds a new holder; convertView is not reused, and
            // the holder survives only through the button tags set below.
            View row = getActivity().getLayoutInflater().inflate(R.layout.row_translation, parent, false);

            final ViewHolder holder = new ViewHolder();

            holder.hInputText = row.findViewById(R.id.hInputText);
            holder.hOutputText = row.findViewById(R.id.hOutputText);
            holder.hDate = row.findViewById(R.id.hDate);
            holder.hInputFlag = row.findViewById(R.id.hInputFlag);
            holder.hOutputFlag = row.findViewById(R.id.hOutputFlag);
            holder.hBtInputListen = row.findViewById(R.id.hBtInputListen);
            holder.hBtOutputListen = row.findViewById(R.id.hBtOutputListen);
            holder.hInputSpeaking = row.findViewById(R.id.hInputSpeaking);
            holder.hOutputSpeaking = row.findViewById(R.id.hOutputSpeaking);

            // A button is hidden when its language code is missing from languageList or is marked
            // not pronounceable.
            if (!isLanguagePronounceable(tr.getLanguageOutput())) {
                holder.hBtOutputListen.setVisibility(View.GONE);
            }

            if (!isLanguagePronounceable(tr.getLanguageInput())) {
                holder.hBtInputListen.setVisibility(View.GONE);
            }

            row.setTag(position);

            holder.hInputText.setText(tr.getTextInput());
            holder.hOutputText.setText(tr.getTextOutput());
            holder.hDate.setText(tr.getRelativeDateString());
            holder.hInputFlag.setImageBitmap(tr.getInputFlag(getActivity()));
            holder.hOutputFlag.setImageBitmap(tr.getOutputFlag(getActivity()));

            // Each flag view carries its language code and each listen button carries the holder,
            // so onClick can read the row's text and language back from the clicked view alone.
            holder.hOutputFlag.setTag(tr.getLanguageOutput());
            holder.hBtOutputListen.setTag(holder);
            holder.hBtOutputListen.setOnClickListener(this);

            holder.hInputFlag.setTag(tr.getLanguageInput());
            holder.hBtInputListen.setTag(holder);
            holder.hBtInputListen.setOnClickListener(this);

            return row;
        }

        class ViewHolder {
            TextView hInputText;
            TextView hOutputText;
            TextView hDate;
            ImageView hInputFlag;
            ImageView hOutputFlag;
            Button hBtInputListen;
            Button hBtOutputListen;
            ProgressBar hInputSpeaking;
            ProgressBar hOutputSpeaking;
        }

        @Override
        public void onClick(View v) {
            // One listener serves both buttons of every row, so the view id selects whether the
            // input or output side is spoken.
            switch (v.getId()) {
                case R.id.hBtInputListen:

                    final ViewHolder inHolder = (ViewHolder) v.getTag();
                    String inText = inHolder.hInputText.getText().toString();
                    String inLang = (String) inHolder.hInputFlag.getTag();
                    // The button is hidden and the progress bar shown until a listener callback
                    // swaps them back, so the same button cannot be tapped again while playback is
                    // pending.
                    inHolder.hInputSpeaking.setVisibility(View.VISIBLE);
                    inHolder.hBtInputListen.setVisibility(View.GONE);

                    SpeakBing inSpeak = new SpeakBing(FragmentHistory.this);

                    inSpeak.setLanguage(inLang);
                    inSpeak.setListener(new OnSpeakListener() {
                        @Override
                        public void onFail() {
                            inHolder.hInputSpeaking.setVisibility(View.GONE);
                            inHolder.hBtInputListen.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onComplete() {
                            inHolder.hInputSpeaking.setVisibility(View.GONE);
                            inHolder.hBtInputListen.setVisibility(View.VISIBLE);
                        }
                    });

                    // The text is set and play() called only after the language and listener are
                    // in place.
                    inSpeak.setText(inText);
                    inSpeak.play();
                    break;

                case R.id.hBtOutputListen:

                    final ViewHolder holder = (ViewHolder) v.getTag();
                    String text = holder.hOutputText.getText().toString();
                    String lang = (String) holder.hOutputFlag.getTag();
                    holder.hOutputSpeaking.setVisibility(View.VISIBLE);
                    holder.hBtOutputListen.setVisibility(View.GONE);

                    SpeakBing speak = new SpeakBing(FragmentHistory.this);

                    speak.setLanguage(lang);
                    speak.setListener(new OnSpeakListener() {
                        @Override
                        public void onFail() {
                            holder.hOutputSpeaking.setVisibility(View.GONE);
                            holder.hBtOutputListen.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onComplete() {
                            holder.hOutputSpeaking.setVisibility(View.GONE);
                            holder.hBtOutputListen.setVisibility(View.VISIBLE);
                        }
                    });

                    speak.setText(text);
                    speak.play();
                    break;

            }
        }
    }

    /**
     * Uses the first entry whose code equals the given one; an unknown code, or null, yields
     * false.
     */
    public boolean isLanguagePronounceable(String code) {
        for (Language l : languageList) {
            if (l.getCode().equals(code))
                return l.isPronounceable();
        }
        return false;
    }

    public void refresh() {
        // A new list is fetched and handed to the adapter, so history and the adapter keep sharing
        // one instance.
        history = database.getHistory();
        adapter.setList(history);
        adapter.notifyDataSetChanged();
        showListView();
    }

}
