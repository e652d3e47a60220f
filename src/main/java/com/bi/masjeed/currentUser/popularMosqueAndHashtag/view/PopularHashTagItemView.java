/*
 * Shows one popular hashtag as a row: the two text views are looked up once the layout is
 * inflated, and setContentWithHashtag then fills in the tag text and a post count, so it must only
 * be called after inflation.
 */
package com.bi.masjeed.currentUser.popularMosqueAndHashtag.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bi.masjeed.R;
import com.bi.masjeed.models.Hashtag;

public class PopularHashTagItemView extends LinearLayout {

    private TextView hashTagTextView;
    private TextView numberOfPostTextView;

    public PopularHashTagItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopularHashTagItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        hashTagTextView = (TextView)findViewById(R.id.hashTagTextView);
        numberOfPostTextView = (TextView)findViewById(R.id.numberOfPostTextView);
    }

    public void setContentWithHashtag(Hashtag hashtag){
        hashTagTextView.setText(hashtag.text);
        String numberOfPostText;
        // Counts of one or less take the singular, so 1 gives " - 1 post" and 0 gives " - 0 post",
        // while 5 gives " - 5 posts".
        if(hashtag.numberOfPost<=1){
            numberOfPostText = " - "+hashtag.numberOfPost +" "+"post";
        }else{
            numberOfPostText = " - "+hashtag.numberOfPost +" "+ "posts";
        }
        numberOfPostTextView.setText(numberOfPostText);
    }
}
