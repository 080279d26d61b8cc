/*
 * Shows one news item whose fields all come from the launching Intent's extras: title,
 * description, date and creator. The image view is hidden. The source becomes the window title
 * each time the activity starts. The link is kept so openLink can hand it to an ACTION_VIEW
 * Intent.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class NewsBody extends Activity {
    public static final String CREATOR = "com.zennoria.soccer.newbody.CREATOR";
    public static final String TITLE = "com.zennoria.soccer.newbody.TITLE";
    public static final String SOURCE = "com.zennoria.soccer.newbody.SOURCE";
    public static final String LINK = "com.zennoria.soccer.newbody.LINK";
    public static final String DATE = "com.zennoria.soccer.newbody.DATE";
    public static final String DESCRIPTION = "com.zennoria.soccer.newbody.DESCRIPTION";
    public static final String IMAGE = "com.zennoria.soccer.newbody.IMAGE";

    private String link;
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_body);
        // Requires the launching Intent to carry extras; the keys are the constants above.
        Bundle b = getIntent().getExtras();
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(b.getString(TITLE));
        TextView tvBody = (TextView)findViewById(R.id.tvBody);
        tvBody.setText(b.getString(DESCRIPTION));
        TextView tvDate = (TextView)findViewById(R.id.tvDate);
        tvDate.setText(b.getString(DATE));
        // If setting the creator fails, the creator view is hidden instead.
        try {
            TextView tvCreator = (TextView) findViewById(R.id.tvCreator);
            tvCreator.setText(b.getString(CREATOR));
        }catch(Exception e) {
            findViewById(R.id.tvCreator).setVisibility(View.GONE);
        }
        findViewById(R.id.ivImage).setVisibility(View.GONE);
        link = b.getString(LINK);
        source = b.getString(SOURCE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart rather than onCreate, so the title is applied again each time the
        // activity becomes visible.
        setTitle(source);
    }
    /**
     * The View parameter matches the signature Android requires for a click handler named in a
     * layout.
     */
    public void openLink(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(i);
    }

}
