/*
 * Launcher activity that shows the app name and passes itself to AdManager.onSplashStart;
 * proceed() then opens AppActivity.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melnodex.child.story.R;
import com.melnodex.child.story.b.AdManager;

/**
 * The launcher: hands over to the ad manager, which calls proceed() when the splash is done.
 */
public class SplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        setContentView(name);
        AdManager.getInstance().onSplashStart(this);
    }

    public void proceed() {
        startActivity(new Intent(this, AppActivity.class));
        // Finishing keeps the splash out of the back stack, so Back from the game does not return
        // to it.
        finish();
    }
}
