/*
 * Backs an AdapterView list of a sale's course items, showing each course's name and description.
 * Only the last row also shows the validity period in days. Rows are recycled through a
 * DetailViewHolder stored as the view's tag.
 */
package com.bradedex.zzplay.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradedex.zzplay.R;
import com.bradedex.play.module.LessonGoodManager;

import java.util.List;

public class SaleClassDetailAdapter extends BaseAdapter {

    Context context;
    List<LessonGoodManager.CourseItem> details;
    /**
     * Days printed on the last row, e.g. 30 renders as "30天".
     */
    int validity;
    private LayoutInflater inflater;

    public SaleClassDetailAdapter(Context context, List<LessonGoodManager.CourseItem> detailInfos, int period_validity){
        this.context = context;
        inflater = LayoutInflater.from(context);
        details = detailInfos;
        validity = period_validity;
    }
    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the position itself, boxed as an Integer, not the CourseItem.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DetailViewHolder holder;
        // A new row is inflated and its child views are looked up once; a recycled row gets its
        // holder back from the tag.
        if(convertView == null){
            convertView = inflater.inflate(R.layout.sale_class_detail_item, parent, false);
            holder = new DetailViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title_textView);
            holder.content = (TextView) convertView.findViewById(R.id.content_textView);
            holder.validityLayout = (RelativeLayout) convertView.findViewById(R.id.period_of_validity_relativeLayout);
            holder.validityText = (TextView) convertView.findViewById(R.id.period_of_validity_textView);
            convertView.setTag(holder);
        }
        else {
            holder = (DetailViewHolder) convertView.getTag();
        }
        // If the position is past the end of the list, the row is returned without being rebound.
        if(position < details.size()){
            LessonGoodManager.CourseItem detailInfo = details.get(position);
            holder.title.setText(detailInfo.courseName);
            holder.content.setText(detailInfo.courseDescription);
            // Only the final item shows the validity block, e.g. with 3 items only position 2
            // does. Other rows hide the block and clear its text, so a recycled former last row
            // does not carry it over.
            if(position == details.size() -1){
                holder.validityLayout.setVisibility(View.VISIBLE);
                holder.validityText.setText(String.format("%d天", validity));
            }
            else {
                holder.validityLayout.setVisibility(View.GONE);
                holder.validityText.setText("");
            }
        }

        return convertView;
    }

    class DetailViewHolder{
        TextView title, content;
        RelativeLayout validityLayout;
        TextView validityText;
    }
}
