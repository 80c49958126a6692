/*
 * Lists learning topics under headers that show where each one sits in a topic tree, and opens
 * tutor picking for the topic tapped. The server's tree is flattened into a list in which each
 * topic carries its path of node names. An ArrayAdapter holds the rows and a section adapter wraps
 * it, taking header titles from that path. Each row view carries its topic as a tag, which the
 * click handler turns into JSON for PickTutorsActivity.
 */
package com.quavavex.quavavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.quavavex.model.QuavavexContent;
import com.quavavex.quavavex.model.User;
import com.google.gson.Gson;
import com.mobsandgeeks.adapters.Sectionizer;
import com.mobsandgeeks.adapters.SimpleSectionAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TopicsFragment extends BaseFragment {
    private TopicsArrayAdapter arrayAdapter;
    private SimpleSectionAdapter<QuavavexContent> sectionAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_topics, container, false);
        final ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        arrayAdapter = new TopicsArrayAdapter(getContext());
        // The section adapter wraps arrayAdapter, so rows are added to arrayAdapter, but the list
        // is bound to the section adapter and refreshed through it.
        sectionAdapter = new SimpleSectionAdapter<>(getContext(), arrayAdapter, R.layout.view_tutors_section_header, R.id.tutors_section_header_title, new TopicSectionizer());
        listView.setAdapter(sectionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Activity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent(activity, PickTutorsActivity.class);
                    // The topic is passed as JSON. The view's tag is the QuavavexContent set in
                    // getView.
                    intent.putExtra("topic", new Gson().toJson(view.getTag()));
                    activity.startActivityForResult(intent, MainActivity.REQUEST_PICK_TUTORS);
                    mixpanel.track("Topic Selected");
                }
            }
        });

        QuavavexClient.Client client = QuavavexClient.getClient();
        User user = LocalStorage.loadObject(getContext(), LocalStorage.USER_SP_KEY, User.class);
        client.getTopics(user.getUserId(), user.getSessionToken(), getString(R.string.language_code), Locale.getDefault().getLanguage(), new Callback<QuavavexClient.GetTopicsResponse>() {
            @Override
            public void success(QuavavexClient.GetTopicsResponse getTopicsResponse, Response response) {
                List<QuavavexContent> topics = new ArrayList<>();
                flattenTree("",getTopicsResponse.getTree(), topics);
                getTopicsResponse.getTopics();
                // Loading is hidden in both callbacks, and on success with no topics the list just
                // stays empty.
                rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                if (topics != null && !topics.isEmpty()) {
                    arrayAdapter.addAll(topics);
                    sectionAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Quavavex", "Failed to get topics.");
                rootView.findViewById(R.id.loading).setVisibility(View.GONE);
                if (getActivity() != null) {
                    Toast.makeText(getContext(), R.string.server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    /**
     * Depth-first walk that builds each node's path by joining display names with ": ", the root
     * alone having no prefix. Example: a root Travel with a child Airport gives the path Travel:
     * Airport. Children are visited before the node's own topics, and each topic's display path is
     * set in place before it is collected, so all topics of one node sit together in the list.
     */
    private void flattenTree(String pathToHere, QuavavexClient.ContentTreeNode node, List<QuavavexContent> collector) {
        String nodePath;
        if (pathToHere.length() > 0) {
            nodePath = pathToHere + ": " + node.getDisplayName();
        } else {
            nodePath = node.getDisplayName();
        }
        for (QuavavexClient.ContentTreeNode child : node.getChildren()) {
            flattenTree(nodePath, child, collector);
        }
        for (QuavavexContent topic : node.getTopics()) {
            topic.setDisplayPath(nodePath);
            collector.add(topic);
        }
    }

    class TopicsArrayAdapter extends ArrayAdapter<QuavavexContent> {

        public TopicsArrayAdapter(Context context) {
            super(context, R.layout.view_topic_row);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.view_topic_row, null);
            }

            QuavavexContent topic = getItem(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            if (topic.getImageThumbnailUrl() != null) {
                ImageLoader.getInstance().displayImage(topic.getImageThumbnailUrl(), imageView);
            }
            StringBuilder tag = makeTag(topic);
            TextView tagView = ((TextView) view.findViewById(R.id.tag));
            tagView.setText(tag);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(topic.getTitle());
            // The click handler reads this tag, so it is set on every bind, recycled views
            // included.
            view.setTag(topic);
            return view;
        }
    }

    @NonNull
    static StringBuilder makeTag(QuavavexContent topic) {
        StringBuilder tag = new StringBuilder();
        if (topic.getTag() != null) {
            tag.append(topic.getTag());
        } else {
            tag.append(topic.getDisplayCategory());
        }
        tag.append(" ");
        for (int i = 0; i < topic.getDifficulty(); i++) {
            tag.append("\u25C6");
        }
        return tag;
    }

    /**
     * Titles each section by the topic's display path, so rows with the same path share one
     * header. Once the fragment is no longer added, every title is empty.
     */
    private class TopicSectionizer implements Sectionizer<QuavavexContent> {
        @Override
        public String getSectionTitleForItem(QuavavexContent instance) {
            if (isAdded()) {
                return instance.getDisplayPath();
            } else {
                return "";
            }
        }
    }
}
