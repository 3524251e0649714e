/*
 * Renders news items as rows with a header, a reformatted date and a "more" button, and forwards
 * taps to one registered OnItemClickListener. Linked phrases inside a header become clickable
 * spans whose taps report that link's id. The "more" button reports the whole NewsItem it is bound
 * to through its tag. The adapter itself listens to every "more" view, so one onClick serves all
 * rows. Important items are drawn in a resource colour and the rest in black.
 */
package org.fendarel.startfx.forex.club.trading.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;
import org.fendarel.startfx.forex.club.trading.model.news.NewsItem;

public class NewsAdapter extends ArrayAdapter<NewsItem> implements
        OnClickListener {

    /**
     * Resolved once in the constructor so that binding a row needs no resource lookup.
     */
    private int mImportantColor;
    private LayoutInflater mLayoutInflater;
    private OnItemClickListener mOnItemClickListener;

    /**
     * Receives both kinds of tap from the rows. Taps are dropped while no listener is set.
     */
    public interface OnItemClickListener {
        public void onLinkClick(String id);

        public void onMoreClick(NewsItem item);
    }

    /**
     * INPUT reads hours, minutes and seconds followed by day, month and year. OUTPUT keeps hours,
     * minutes, day and month, dropping the seconds and the year. Both are used only through
     * formatDate.
     */
    private final static DateFormat INPUT = new SimpleDateFormat(
            "HH:mm:ss dd/MM/yyyy");
    private final static DateFormat OUTPUT = new SimpleDateFormat("HH:mm dd.MM");

    public NewsAdapter(final Context context,
            final List<NewsItem> objects) {
        super(context, -1, objects);
        mLayoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImportantColor = context.getResources().getColor(
                R.color.news_important_color);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater
                    .inflate(R.layout.layout_news_list_item, null);

            ViewHolder holder = new ViewHolder();
            holder.header = (TextView) convertView
                    .findViewById(R.id.news_header);
            // Without LinkMovementMethod, the ClickableSpans set during binding would not respond
            // to touches.
            holder.header.setMovementMethod(LinkMovementMethod.getInstance());
            holder.date = (TextView) convertView.findViewById(R.id.news_date);
            holder.more = convertView.findViewById(R.id.news_more);
            // The listener is set once per inflated view. The item it reports comes from the tag,
            // which is updated on each bind.
            holder.more.setOnClickListener(this);

            convertView.setTag(holder);
        }

        NewsItem newsItem = getItem(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(newsItem.header);
        // Each pair's first value is the phrase to mark and its second value is the id passed to
        // onLinkClick. The phrase is searched for in the lowercased header, and the span covers
        // the phrase's length from its first occurrence.
        for (Pair<String, String> linkPair : newsItem.getLinks()) {
            int spanPosition = newsItem.header.toLowerCase().indexOf(
                    linkPair.first);
            sb.setSpan(new LinkSpan(linkPair.second), spanPosition,
                    spanPosition + linkPair.first.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        holder.header.setText(sb);
        // highlight important
        holder.header.setTextColor(newsItem.important ? mImportantColor
                : Color.BLACK);
        holder.date.setText(formatDate(newsItem.date));

        holder.more.setVisibility(newsItem.hasBody ? View.VISIBLE : View.GONE);
        // The tag tells the shared onClick which item's "more" button was pressed.
        holder.more.setTag(newsItem);

        return convertView;
    }

    /**
     * Returns the input string unchanged when it does not match the INPUT pattern.
     */
    private CharSequence formatDate(String date) {
        try {
            date = OUTPUT.format(INPUT.parse(date));
        } catch (ParseException e) {
            // keep the original text
        }
        return date;
    }

    /**
     * Holds the id of one link and reports it to the listener, if one is set, when tapped.
     */
    private class LinkSpan extends ClickableSpan {
        public final String link;

        private LinkSpan(String link) {
            this.link = link;
        }

        @Override
        public void onClick(View widget) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onLinkClick(link);
            }
        }

    }

    static class ViewHolder {
        TextView header;
        TextView date;
        View more;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * v is always a "more" view, whose tag getView set to its NewsItem.
     */
    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onMoreClick((NewsItem) v.getTag());
        }
    }
}
