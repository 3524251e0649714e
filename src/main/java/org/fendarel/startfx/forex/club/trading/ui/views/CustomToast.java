/*
 * Builds and shows toasts that use a custom view made of a title and any number of extra text
 * lines. The static show helpers set only a title. Builder collects a title and lines, and build()
 * inflates the popup layout, writes the title into one of two title views chosen by whether lines
 * exist, and appends one TextView per line. Lines must be added before build(), because the view
 * is formed there.
 */
package org.fendarel.startfx.forex.club.trading.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.fendarel.startfx.forex.club.trading.R;

public class CustomToast {

    public static void show(Context context, String text, int duration) {
        Toast toast = new CustomToast.Builder(context).setTitle(text).build();
        toast.setDuration(duration);
        toast.show();
    }

    public static void show(Context context, int stringId, int duration) {
        // The string is resolved first, and unlike addNextInfoLine(int) a missing id is not caught
        // here, so the resource exception propagates.
        show(context, context.getString(stringId), duration);
    }

    public static class Builder {

        private String mTitle;
        private List<String> mLinesInfo = new ArrayList<String>();
        private Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int stringId) {
            mTitle = mContext.getResources().getString(stringId);
            return this;
        }

        public Builder addNextInfoLine(String line) {
            if (line != null) {
                mLinesInfo.add(line);
            }
            return this;
        }

        public Builder addNextInfoLine(int stringId) {
            // Any failure to resolve the id leaves line null, and the String overload then drops
            // it, so a bad id adds nothing instead of throwing.
            String line = null;
            try {
                line = mContext.getResources().getString(stringId);
            } catch (Exception e) {
                // Ignored
            }
            return addNextInfoLine(line);
        }

        public Toast build() {
            // makeText supplies a toast with default settings; its placeholder text is never seen
            // because setView replaces the default view.
            Toast toast = Toast.makeText(mContext, "Text", Toast.LENGTH_SHORT);
            toast.setView(formView());
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);
            return toast;
        }

        private View formView() {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent, so its root becomes the toast view on its
            // own.
            final ViewGroup toastContainer = (ViewGroup) inflater.inflate(R.layout.layout_quote_accepted_popup, null);
            addTitle(toastContainer);
            addLinesInfo(toastContainer);
            return toastContainer;
        }

        private void addTitle(ViewGroup toastContainer) {
            TextView title = findTitleView(toastContainer);
            // With a null title, the chosen title view keeps whatever visibility the layout gives
            // it.
            if (mTitle != null) {
                title.setVisibility(View.VISIBLE);
                title.setText(mTitle);
            }
        }

        private TextView findTitleView(ViewGroup toastContainer) {
            // For example, setTitle("Done") alone fills popup_title_without_body, while adding one
            // info line switches the title to popup_title.
            return (TextView) toastContainer.findViewById(mLinesInfo.size() > 0 ? R.id.popup_title : R.id.popup_title_without_body);
        }

        private void addLinesInfo(ViewGroup toastContainer) {
            for (String lineInfo : mLinesInfo) {
                addLine(toastContainer, lineInfo);
            }
        }

        private void addLine(ViewGroup toastContainer, String line) {
            // Each line is appended after the existing children, so lines appear in the order they
            // were added, below the inflated content.
            toastContainer.addView(createViewLine(line));
        }

        private View createViewLine(String text) {
            TextView textView = new TextView(mContext);
            textView.setLayoutParams(
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setTextColor(Color.WHITE);
            textView.setText(text);
            // The one-argument setTextSize takes sp units, so 12 scales with the user's font size
            // setting.
            textView.setTextSize(12);

            return textView;
        }

    }
}
