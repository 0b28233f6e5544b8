/*
 * Shows a list of items, each with text, an optional icon and a radio button, in an AlertDialog
 * that back presses and outside taps cannot close. The inner adapter reads the shared mItems and
 * mSelectedDialogItem fields. It checks the radio of the row whose value equals the selected
 * item's value. Tapping a row stores it as selected, passes it to the listener and dismisses the
 * dialog.
 */
package ralrivik.android.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ralrivik.android.R;

public class SelectableDialog {

    private Context mContext;
    private ListAdapter mAdapter;
    private List<SelectableDialogItem> mItems = new ArrayList<>();
    private SelectableDialogItem mSelectedDialogItem;
    private Dialog mDialog;


    private DefaultEventListener<SelectableDialogItem> mListener;

    /**
     * value identifies an item: the radio check and findDialogItemByValue compare it with equals,
     * so it must not be null.
     */
    public static class SelectableDialogItem implements Serializable {
        private int resText = -1;
        private String text;
        public Object value;
        public int icon;
        public Object extra;

        /**
         * A resource id set through setText(int) wins when an Activity is given, and -1 marks no
         * resource. Otherwise the string is returned, which may be null.
         */
        public String getText(Activity activity) {
            if(resText != -1 && activity != null){
                return activity.getString(resText);
            }else{
                return text;
            }
        }

        public void setText(int resId) {
            this.resText = resId;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    public SelectableDialog(Context context, List<SelectableDialogItem> items) {
        this(context);
        setItems(items);
    }

    public SelectableDialog(Context context) {
        mContext = context;
        mAdapter = new ListAdapter();

        ListView listView = new ListView(mContext);
        // Opaque gray dividers, one pixel high.
        listView.setDivider(new ColorDrawable(0xFFBBBBBB));
        listView.setDividerHeight(1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is stored before the listener runs, so the listener can read it from
                // getSelectedDialogItem. mListener must be set beforehand.
                mSelectedDialogItem = mItems.get(position);
                mListener.onEvent(mSelectedDialogItem);
                mDialog.dismiss();
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setView(listView);
        mDialog = dialogBuilder.create();
        // The row click holds the only dismiss call in this class.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
    }

    /**
     * Keeps the caller's list itself. The adapter reads mItems on each call, so later changes to
     * that list need another notify.
     */
    public void setItems(List<SelectableDialogItem> items) {
        mItems = items;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Does not refresh the adapter, so the radio state changes only when rows are next drawn.
     */
    public void setSelectedDialogItem(SelectableDialogItem selectedDialogItem) {
        mSelectedDialogItem = selectedDialogItem;
    }

    public SelectableDialogItem getSelectedDialogItem() {
        return mSelectedDialogItem;
    }

    public void setOnItemClickListener(DefaultEventListener<SelectableDialogItem> listener) {
        mListener = listener;
    }

    public void show() {
        mDialog.show();
    }

    /**
     * Linear scan that returns the first item whose value equals the argument, or null when none
     * does or the list is empty.
     */
    public SelectableDialogItem findDialogItemByValue(Object value) {
        for (int i = 0; i < mItems.size(); i++) {
            SelectableDialogItem item = mItems.get(i);
            if (item.value.equals(value)) {
                return item;
            }
        }

        return null;
    }

    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // Inflates and caches the three child views only when no recycled view is given. A
            // recycled view returns its holder from the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_list_text_radio, parent, false);
                viewHolder.icon = convertView.findViewById(R.id.img_icon);
                viewHolder.text = convertView.findViewById(R.id.text);
                viewHolder.radio = convertView.findViewById(R.id.radio);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            SelectableDialogItem item = mItems.get(position);
            // mContext is cast to Activity here, so a dialog built with any other context fails
            // when rows are drawn.
            String text = item.getText((Activity) mContext);
            viewHolder.text.setText(text);

            if (item.icon != 0) {
                viewHolder.icon.setImageResource(item.icon);
                viewHolder.icon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.icon.setVisibility(View.GONE);
            }

            // Both branches set the check state because a recycled view keeps the previous row's
            // state.
            if (mSelectedDialogItem != null && mSelectedDialogItem.value.equals(item.value)) {
                viewHolder.radio.setChecked(true);
            } else {
                viewHolder.radio.setChecked(false);
            }
            return convertView;
        }

        public class ViewHolder {
            public ImageView icon;
            public TextView text;
            public RadioButton radio;
        }
    }
}
