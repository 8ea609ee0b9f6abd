/*
 * Binds AppInfo items to list rows. Each getView call inflates list_item_apps and fills its icon
 * and name from the item at that position in the inherited mList.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.store.model.AppInfo;
import com.belvilor.android.general_women.R;

public class AppsAdapter extends AbsListAdapter<AppInfo> {

    public AppsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never read. No parent is passed,
        // so the row is built without the list's layout params.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_apps, null);
        ImageView iconImg = (ImageView) view.findViewById(R.id.img_icon);
        iconImg.setImageDrawable(mList.get(position).icon);
        TextView labelTv = (TextView) view.findViewById(R.id.tv_name);
        labelTv.setText(mList.get(position).label);
        return view;
    }
}
