/*
 * Turns a list of title/subtitle pairs into list-view rows. The items come from setup at
 * construction and again on each notifyDataSetChanged. getView builds every row from the helper's
 * context and dp sizes, so all rows share one look.
 */
package app.settings;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

import java.util.List;

/**
 * List rows for DialogHelper.createList. setup gives a list of pairs (title, subtitle or null);
 * it is run again on every notifyDataSetChanged, so the rows follow the current data.
 */
public final class ChoiceAdapter extends BaseAdapter {
    public final Function0 setup;
    public final DialogHelper helper;
    /**
     * Raw list of kotlin Pair; it is replaced as a whole on refresh, never edited in place.
     */
    public List items;

    public ChoiceAdapter(Function0 setup, DialogHelper helper) {
        this.setup = setup;
        this.helper = helper;
        this.items = (List) setup.invoke();
    }

    @Override
    public void notifyDataSetChanged() {
        // Setup runs before super, so the list view sees the new count when it asks for it.
        this.items = (List) this.setup.invoke();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the data changes order.
        return position;
    }

    // Same look as DialogHelper.createRow, but the list view handles the clicks.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogHelper h = this.helper;
        // The first value must be a CharSequence; the second is a CharSequence or null.
        Pair item = (Pair) this.items.get(position);
        LinearLayout row = new LinearLayout(h.context);
        row.setOrientation(LinearLayout.VERTICAL);
        // Minimum height 56dp, with 16dp side padding and 10dp top and bottom padding.
        row.setMinimumHeight(h.dp(56));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(h.dp(16), h.dp(10), h.dp(16), h.dp(10));
        TextView t = new TextView(h.context);
        t.setText((CharSequence) item.getFirst());
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0f);
        row.addView(t);
        CharSequence subtitle = (CharSequence) item.getSecond();
        // A null or empty subtitle adds no second line, so the row holds only the title.
        if (subtitle != null && subtitle.length() != 0) {
            TextView s = new TextView(h.context);
            s.setText(subtitle);
            s.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            // Dims the subtitle below the title.
            s.setAlpha(0.8f);
            row.addView(s);
        }
        return row;
    }
}
