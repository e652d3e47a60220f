/*
 * Shows one post as a list header, its comments as rows below it, and a footer holding a loading
 * spinner and a reload button, with a field for adding comments. onCreate reads the post and
 * starts the comment fetch before the list, footer and adapter exist, so the fetch callbacks
 * depend on the response arriving after onCreate returns. commentList is the same ArrayList the
 * CommentAdapter reads, so each change to it is followed by notifyDataSetChanged. On leaving, the
 * post goes back to the caller under "postBundleKey", with its refreshed comment count and any
 * edit.
 */
package com.bi.masjeed.postDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.bi.masjeed.R;
import com.bi.masjeed.helper.RequestErrorHandler;
import com.bi.masjeed.models.Comment;
import com.bi.masjeed.models.Post;
import com.bi.masjeed.mosqueTimeLine.TimeLineAdapter;
import com.bi.masjeed.postDetail.adapter.CommentAdapter;
import com.bi.masjeed.postDetail.header.PostDetailHeaderView;
import com.bi.masjeed.services.OnRequestCompleted;
import com.bi.masjeed.services.PostService;
import com.bi.masjeed.view.RequestProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PostDetailActivity extends ActionBarActivity {
    /**
     * Read from the starting intent and handed back on exit; replaced when the edit screen returns
     * a new version.
     */
    private Post post;

    private PostDetailHeaderView postView;
    private ListView listView;
    private CommentAdapter adapter;

    private TextView commentNumberTextView;
    private ArrayList<Comment> commentList;
    private ImageButton submitButton;
    private EditText commentEditText;

    private View footerView;
    private View loadingView;
    private View reloadButton;

    /**
     * Non-null only while a comment post is in flight; onBackPressed uses it to cancel that
     * request instead of leaving.
     */
    private RequestQueue requestQueue;
    private RequestProgressDialog progressDialog;
    private boolean isEdited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);

        setupData();
        setupCommentField();
        setupListView();
    }

    private void setupCommentField() {
        submitButton = (ImageButton) findViewById(R.id.submitButton);
        commentEditText = (EditText) findViewById(R.id.commentEditText);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentEditText.getText().toString();
                // Empty input sends nothing; text made only of spaces is still sent.
                if (comment != null && comment.length() > 0) {
                    requestAddCommentAtPost(post, comment);
                }
            }
        });
    }

    private void setupData() {
        commentList = new ArrayList<Comment>();
        // The intent must carry the post, because requestCommentDataOfPost reads post.postID
        // straight away.
        post = getIntent().getParcelableExtra("postBundleKey");
        requestCommentDataOfPost(post);
    }

    private void requestCommentDataOfPost(final Post post) {
        PostService.fetchCommentOfPost(post.postID, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                // Hiding the whole footer removes both the spinner and the reload button;
                // requestAddCommentAtPost later reads this visibility to tell whether a fetch has
                // succeeded yet.
                footerView.setVisibility(View.GONE);

                Type listType = new TypeToken<List<Comment>>() {
                }.getType();
                // The server's list replaces the local one wholesale, and its size becomes the
                // comment count: a response of 4 comments sets both the header counter and
                // post.commentCount to 4.
                ArrayList<Comment> newCommentList = new Gson().fromJson(response, listType);
                commentList.clear();
                commentList.addAll(newCommentList);
                adapter.notifyDataSetChanged();
                commentEditText.setText("");
                commentNumberTextView.setText(newCommentList.size() + "");
                post.commentCount = newCommentList.size();
            }

            @Override
            public void onRequestFail(VolleyError error) {
                // The footer stays visible but swaps its spinner for the reload button, whose
                // click shows the spinner again and repeats this fetch.
                loadingView.setVisibility(View.GONE);
                reloadButton.setVisibility(View.VISIBLE);
            }
        });
    }

    private void requestAddCommentAtPost(final Post post, final String comment) {
        progressDialog = new RequestProgressDialog(PostDetailActivity.this, "Adding comment...");
        progressDialog.showDialog();

        // The returned queue is kept so that a back press during the request can cancel it.
        requestQueue = PostService.requestCommentPost(post.postID, comment, this, new OnRequestCompleted() {
            @Override
            public void onRequestSuccess(String response) {
                progressDialog.dismiss();
                // Resets the footer to its spinner in case a failed fetch had left the reload
                // button showing.
                loadingView.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);
                // The new comment is appended locally instead of fetching the list again, unless
                // no fetch has filled the list yet: then the spinner shown above stands for one.
                addComment(comment);
                if (footerView.getVisibility() == View.VISIBLE)
                    requestCommentDataOfPost(post);
                // Cleared on both outcomes so that the next back press leaves the screen again.
                requestQueue = null;
            }

            @Override
            public void onRequestFail(VolleyError error) {
                progressDialog.dismiss();
                RequestErrorHandler.showErrorWithVolleyError(error, PostDetailActivity.this);
                requestQueue = null;
            }
        });

    }

    private void addComment(String commentText) {
        if (commentList != null) {
            commentList.add(new Comment(commentText, this));
            // Counting up from the stored count keeps the header number in step without asking the
            // server.
            post.commentCount++;
            commentEditText.setText("");
            commentNumberTextView.setText(post.commentCount +"");
            // The header takes position 0, so the new last comment stands at the list's size.
            listView.smoothScrollToPosition(commentList.size());
            adapter.notifyDataSetChanged();
        }
    }

    private void setupListView() {
        listView = (ListView) findViewById(R.id.listView);

        postView = (PostDetailHeaderView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_post_detail_header, null, false);
        postView.setPost(post);
        listView.addHeaderView(postView);

        commentNumberTextView = (TextView) postView.findViewById(R.id.commentNumber);

        footerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_timeline_footer, null, false);
        loadingView = footerView.findViewById(R.id.loadingView);
        reloadButton = footerView.findViewById(R.id.reloadButton);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingView.setVisibility(View.VISIBLE);
                reloadButton.setVisibility(View.GONE);

                requestCommentDataOfPost(post);
            }
        });
        // Header and footer are added before setAdapter, which older ListView versions require.
        listView.addFooterView(footerView);


        // The adapter is given positions without the header, so its position 0 is the first
        // comment.
        adapter = new CommentAdapter(this, commentList);
        listView.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any menu item, such as the home button, leaves the screen the way a back press does when
        // no request is running.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("postBundleKey", post);
        setResult(RESULT_CANCELED, resultIntent);
        finish();
        return false;
    }

    @Override
    public void onBackPressed() {
        // While a comment post is pending, back cancels queued requests whose URL contains
        // "/comment/" and stays on the screen. Volley delivers no callbacks for cancelled
        // requests, so the field is cleared here rather than in them.
        if (requestQueue != null) {
            if (progressDialog != null)
                progressDialog.dismiss();
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    return request.getUrl().contains("/comment/");
                }
            });
            requestQueue = null;
        } else {
            // RESULT_CANCELED still carries the post, so the caller can pick up the new comment
            // count or edit.
            Intent resultIntent = new Intent();
            resultIntent.putExtra("postBundleKey", post);
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from the edit screen are handled; a missing intent or post leaves the
        // current one shown.
        if (requestCode == TimeLineAdapter.ACTIVITY_EDIT_POST_CODE) {
            if (data != null) {
                Post aPost = data.getParcelableExtra("postBundleKey");
                if (aPost != null) {
                    updatePostContentWithPost(aPost);
                }
            }
        }
    }

    private void updatePostContentWithPost(Post aPost) {
        postView.setPost(aPost);
        // From here on, later comments and the post sent back on exit use the edited object.
        this.post = aPost;
        isEdited = true;
    }
}
