/*
 * Feeds a pinned two-section list: section 0 holds the topics the user likes and section 1 holds
 * recommended topics. Callers fill both lists by appending through the setters. getItemView binds
 * each topic and toggles its like state through TopicLike, saving or deleting a MyTopic record.
 * Each topic cid it binds is appended to a "~"-terminated string that callers read with
 * getScanedCids and reset with clearScanedCids. Unliking asks for confirmation and drops the topic
 * from the liked section. Liking acts at once and leaves the topic where it is.
 */
package com.belvilor.android.general_women.ui.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvilor.android.framework.store.dao.MyTopicDao;
import com.belvilor.android.framework.store.model.MyTopic;
import com.belvilor.android.framework.store.model.Topic;
import com.belvilor.android.framework.utils.CommonUtil;
import com.belvilor.android.framework.utils.ImageUtil;
import com.belvilor.android.general_women.R;
import com.belvilor.android.general_women.components.TopicLike;
import com.belvilor.android.general_women.dialog.MAlertDialog;
import com.belvilor.android.general_women.ui.widget.pinnedlistview.SectionedBaseAdapter;
import com.belvilor.android.general_women.ui.widget.roundimage.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class LikeTopicsAdapter extends SectionedBaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<Topic> mLikedList;
    private List<Topic> mRecomList;
    /**
     * Bound topic cids, each followed by "~"; after binding 12 and then 5 it holds "12~5~".
     */
    private StringBuilder scanedCids;

    public LikeTopicsAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mLikedList = new ArrayList<Topic>();
        this.mRecomList = new ArrayList<Topic>();
        this.scanedCids = new StringBuilder();
    }

    /**
     * 清空扫描过的cids
     */
    public void clearScanedCids() {
        // Empties the builder in place, so later appends start a fresh record.
        scanedCids.delete(0, scanedCids.length());
    }
    /**
     * 获取扫描过的cids
     */
    public String getScanedCids() {
        return scanedCids.toString();
    }

    /**
     * Appends rather than replaces, so passing the same topics twice lists them twice.
     */
    public void setLikedList(List<Topic> list) {
        mLikedList.addAll(list);
    }

    public List<Topic> getLikedList() {
        return mLikedList;
    }

    public void setRecomList(List<Topic> list) {
        mRecomList.addAll(list);
    }

    public List<Topic> getRecomList() {
        return mRecomList;
    }

    @Override
    public Object getItem(int section, int position) {
        // Rows are read from the two lists inside getItemView, so no item object or id is offered
        // here.
        return null;
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        // The count is fixed at two even when the liked list is empty; that section's header is
        // then drawn as a blank view.
        return 2;
    }

    @Override
    public int getCountForSection(int section) {
        if (section == 0) {
            return mLikedList != null ? mLikedList.size() : 0;
        } else if (section == 1) {
            return mRecomList != null ? mRecomList.size() : 0;
        }
        // Any section number other than 0 or 1 has no rows.
        return 0;
    }

    @Override
    public View getItemView(int section, int position, View convertView,
                            ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is given; its child views are cached in
        // a ViewHolder tag so reused rows skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_like_channel, null);
            holder = new ViewHolder();
            holder.topicName = (TextView) convertView.findViewById(R.id.tv_like_channel_name);
            holder.topicImg = (CircularImage) convertView.findViewById(R.id.img_topic);
            holder.topicLike = (ImageView) convertView.findViewById(R.id.img_like);
            holder.topicLikCount = (TextView)convertView.findViewById(R.id.tv_like_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Topic topic = null;
        if (section == 0) {
            topic = mLikedList.get(position);
        } else {
            // Every section other than 0 reads the recommended list, so position must be within
            // that list's size.
            topic = mRecomList.get(position);
        }
        if (topic != null) {
            ImageUtil.loadImage(String.format("http://kss.ksyun.com/com.belvilor.img/topic/%s.jpg", topic.cid) , holder.topicImg);
            holder.topicName.setText(topic.name);
            holder.topicLikCount.setText(String.valueOf(topic.likeCount));
            // The icon comes from the topic's own liked flag, while the click handler checks
            // TopicLike, so both are updated together on each toggle.
            if(topic.liked) {
            	holder.topicLike.setImageResource(R.drawable.ic_big_liked);
            } else {
            	holder.topicLike.setImageResource(R.drawable.ic_big_like);
            }
            // A final copy is needed for the anonymous listeners to capture this row's topic.
            final Topic t = topic;
            holder.topicLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    boolean isLiked = TopicLike.topicIsLiked(t.cid);
                    if(isLiked) {
                        // Unliking runs only after the user confirms in the dialog.
                        MAlertDialog.showAlert(mContext, "", R.string.app_cancel_unlike_topic, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TopicLike.doUnlike(t.cid);
            					t.liked = false;
            					// Removing the topic shrinks section 0; a copy in the recommended
            					// list stays there with liked now false.
            					mLikedList.remove(t);
            					((ImageView) view).setImageResource(R.drawable.ic_big_like);
            					MyTopicDao.getInstance().delete(new MyTopic(t));
            					notifyDataSetChanged();
                            }
                        });
                    } else {
                        // Liking needs no confirmation and does not move the topic into the liked
                        // list.
                        TopicLike.doLike(t.cid);
                        t.liked = true;
                        ((ImageView) view).setImageResource(R.drawable.ic_big_liked);
                        MyTopicDao.getInstance().saveOrUpdate(new MyTopic(t));
                        notifyDataSetChanged();
                    }
                }
            });
            // A cid is matched whole, between "~" marks, so "1" is still added after "12~".
            if (!("~" + scanedCids).contains("~" + topic.cid + "~")) {
                scanedCids.append(topic.cid).append("~");
            }
        }
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView,
                                     ViewGroup parent) {
        // Headers are built fresh on every call and any recycled convertView is ignored.
        if (section == 0) {
            if (CommonUtil.isEmpty(mLikedList)) {
                convertView = new View(mContext);
            } else {
                convertView = mInflater.inflate(R.layout.include_add_topic_section,
                        null);

                ((TextView) convertView).setText("我喜欢的主题");
            }
        } else if (section == 1) {
            convertView = mInflater.inflate(R.layout.include_add_topic_section,
                    null);

            ((TextView) convertView).setText("推荐的主题");
        }
        return convertView;
    }

    /**
     * Caches one row's child views so they are found once per inflated row.
     */
    class ViewHolder {
        CircularImage topicImg;
        TextView topicName;
        TextView topicLikCount;
        ImageView topicLike;
    }
}
